/*
 * Tests the file cache end to end: FileHandler copies and moves, downloads from the backend
 * requested by requestFile, the media views that show a result, cancelling a download, and pruning
 * entries by age and count. start launches the backend with a files map from path to temp file and
 * a latency, then starts the app and waits for connected. Every test therefore runs with a live
 * connection, even one that never downloads. Download counts are taken from backend.received, and
 * the loadFileFinished and loadFileProgress messages are recorded by AppHarness.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.db.entries.FileCacheEntry;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileCache;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.interfaces.IDatabaseProvider;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.PDFView;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.PictureView;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyMediaView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import stubs.backend.StandInBackend;

/**
 * J7: files downloaded over the binary protocol, cached and shown by WallabyMediaView.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    private StandInBackend backend;
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
        BackendHarness.stop(backend);
    }

    /**
     * files must already be JSON object text and is pasted into the script as is. latencyMillis is
     * added the same way.
     */
    private void start(String files, int latencyMillis) throws Exception {
        backend = BackendHarness.start("{\"latencyMillis\": " + latencyMillis + ", \"files\": " + files + "}");
        app = new AppHarness("connected", "loadFileFinished", "loadFileProgress");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
    }

    /**
     * Counts every received message with that name, for example requestFile for each download.
     */
    private long requests(String name) {
        return backend.received.stream().filter(message -> name.equals(message.optString("name"))).count();
    }

    /**
     * Returns the path already quoted as a JSON string, ready to go into the files map of the
     * script.
     */
    private static String file(byte[] content) throws Exception {
        Path file = Files.createTempFile("stand-in", ".bin");
        Files.write(file, content);
        file.toFile().deleteOnExit();
        return JSONObject.quote(file.toString());
    }

    @Test
    public void directoriesAreCopiedAndMovedAndFilesGoIntoThem() throws Exception {
        start("{}", 0);
        FileHandler files = BaseApplication.getFileHandler();
        files.write("a", "dir/a.txt", FileHandler.CACHE);
        files.write("b", "dir/b.txt", FileHandler.CACHE);
        // Copying a directory takes its files with it. A move removes the source, as the next
        // assertion checks.
        assertTrue(files.copy("dir", FileHandler.CACHE, "copy", FileHandler.CACHE));
        assertTrue(files.move("copy", FileHandler.CACHE, "moved", FileHandler.CACHE));
        assertFalse(files.exists("copy", FileHandler.CACHE));
        // With OVERWRITE, moving b.txt onto a.txt replaces a.txt's content with b.
        assertTrue(files.move("dir/b.txt", FileHandler.CACHE, "dir/a.txt", FileHandler.CACHE, FileHandler.OVERWRITE));
        // The target moved is a directory, so the file lands inside it as moved/a.txt. That file
        // held a from the copied directory and now reads b.
        assertTrue(files.copy("dir/a.txt", FileHandler.CACHE, "moved", FileHandler.CACHE));
        assertEquals("b", files.readContent("moved/a.txt", FileHandler.CACHE));
        // A plain file is listed as itself, under its root.
        assertEquals("b", new String(Files.readAllBytes(files.listFiles("moved/a.txt", FileHandler.CACHE)[0].toPath())));
    }

    @Test
    public void pictureIsDownloadedOnceThenServedFromTheCache() throws Exception {
        start("{\"pictures/calf.png\": " + file(png(40, 30)) + "}", 0);
        // Both showings use cacheID v1, so the second can be served from the cache.
        BackendHarness.showMedia(backend, "pictures/calf.png", "image/png", "v1");
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, PictureView.class).size() == 1));
        // One requestFile after the first showing.
        assertEquals(1, requests("requestFile"));

        BackendHarness.showMedia(backend, "pictures/calf.png", "image/png", "v1");
        // Waits first so the second screen has replaced the first before the view count is read.
        // The condition also needs a second loadFileFinished.
        app.runFor(300);
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, PictureView.class).size() == 1
                && app.messages.stream().filter(m -> m.key().equals("loadFileFinished")).count() == 2));
        // Still one request, so the second load came from the cache.
        assertEquals(1, requests("requestFile"));
    }

    @Test
    public void pdfShowsAnIconThatOpensTheFile() throws Exception {
        // The content only starts like a PDF. The test checks the icon and the viewer intent, not
        // any rendering.
        start("{\"docs/report.pdf\": " + file("%PDF-1.4 stand-in".getBytes()) + "}", 0);
        BackendHarness.showMedia(backend, "docs/report.pdf", "application/pdf", "v1");
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, PDFView.class).size() == 1));
        // The PDF view's first child is a text view labelled PDF that serves as the icon.
        TextView icon = (TextView) app.views(R.id.fragment_container, PDFView.class).get(0).getChildAt(0);
        assertEquals("PDF", icon.getText().toString());

        icon.performClick();
        app.runFor(0);
        Intent viewer = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file reaches the viewer through the app's content provider authority, not through a
        // raw file path.
        assertEquals("de.renrira.calfappgo.provider", viewer.getData().getAuthority());
    }

    @Test
    public void unknownFileIsReportedAsMissing() throws Exception {
        start("{}", 0);
        BackendHarness.showMedia(backend, "pictures/none.png", "image/png", "v1");
        assertTrue(app.runUntil(() -> app.last("loadFileFinished") != null));
        // loadFileFinished still arrives, but its file object does not exist on disk.
        assertFalse(((File) app.last("loadFileFinished").obtainCustomObject("file")).exists());
        app.runFor(100);
        WallabyMediaView view = app.views(R.id.fragment_container, WallabyMediaView.class).get(0);
        // After another 100 ms the media view has shown nothing for the missing file.
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void cancelledDownloadMakesWayForTheNextOne() throws Exception {
        // Five MiB at 200 ms latency keeps big.bin loading for long enough that small.bin can be
        // requested while it runs.
        start("{\"big.bin\": " + file(new byte[5 * 1024 * 1024]) + ", \"small.bin\": " + file(new byte[100]) + "}", 200);
        send("loadFileRequest", "big.bin");
        // Waits for progress above zero so big.bin is really under way before small.bin is sent.
        assertTrue(app.runUntil(() -> app.last("loadFileProgress") != null && app.last("loadFileProgress").obtainNonEmptyNumberWithPath("progress", 0).floatValue() > 0));
        send("loadFileRequest", "small.bin");
        app.runFor(100);
        // Cancelling big.bin lets small.bin finish, and small.bin must be the first file reported
        // as finished.
        send("loadFileRequestCancel", "big.bin");
        assertTrue(app.runUntil(() -> app.last("loadFileFinished") != null));
        assertEquals("small.bin", app.last("loadFileFinished").obtainStringWithPath("path"));
    }

    /**
     * Sends a message whose payload is only the path.
     */
    private void send(String key, String path) {
        JsonData request = new JsonData();
        request.writeValue("path", path);
        app.send(key, request);
    }

    @Test
    public void startDropsEntriesPastTheirAgeAndCount() throws Exception {
        start("{}", 0);
        // One day in milliseconds. The L suffix keeps the products below in long arithmetic.
        long day = 24L * 60 * 60 * 1000;
        // Entries are added out of age order, so pruning cannot depend on insertion order.
        addEntry("old", System.currentTimeMillis() - 40 * day);
        addEntry("newest", System.currentTimeMillis());
        addEntry("newer", System.currentTimeMillis() - day);
        addEntry("new", System.currentTimeMillis() - 2 * day);
        FileCache cache = (FileCache) BaseApplication.obtainModuleManager().obtainMessageModule(FileCache.class);
        // With 30 days and 2: old, at 40 days, is past the age and dropped. Of the three younger
        // entries, newest and newer are kept and new, at two days, is dropped by the count.
        cache.cleanUpCache(30 * day, 2);

        assertNull(FileCacheEntry.loadByPath("old"));
        // The file under the entry's encoded path is removed along with its row.
        assertFalse(BaseApplication.getFileHandler().exists(FileHandler.encodeFromPath("old"), FileHandler.FILE_CACHE));
        assertNotNull(FileCacheEntry.loadByPath("newest"));
        assertNotNull(FileCacheEntry.loadByPath("newer"));
        assertNull(FileCacheEntry.loadByPath("new"));
    }

    /**
     * Writes a file at the encoded path and inserts a complete file_cache row with the given
     * timestamp directly, without any download.
     */
    private static void addEntry(String path, long timestamp) {
        BaseApplication.getFileHandler().write("x", FileHandler.encodeFromPath(path), FileHandler.FILE_CACHE);
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("url_hash", FileHandler.encodeFromPath(path));
        values.put("complete", 1);
        values.put("timestamp", timestamp);
        IDatabaseProvider provider = (IDatabaseProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IDatabaseProvider.class);
        provider.obtainDatabase().getWritableDatabase().insert("file_cache", null, values);
    }

    /**
     * A plain one-colour PNG.
     */
    private static byte[] png(int width, int height) throws Exception {
        // Each row is filter byte 0 followed by width RGB triples of a single colour. For 40 by 30
        // that is 30 rows of 1 + 120 bytes, 3630 bytes in all.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(new byte[]{(byte) 200, 100, 50});
            }
        }
        // A single deflate call into a 64 KiB buffer. Its result is trimmed to the returned
        // length, and the 3630 raw bytes of the test image fit easily.
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[65536];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // IHDR holds width and height as big-endian ints, then bit depth 8 and colour type 2,
        // truecolour RGB, matching three bytes per pixel, followed by the default compression,
        // filter and no interlacing.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the data length, big-endian, then the type, the data, and a CRC-32
     * over type and data but not the length. The int cast keeps the CRC's low 32 bits.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
