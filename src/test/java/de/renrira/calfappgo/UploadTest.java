/*
 * Checks uploads over the binary protocol: a picture taken on a camera screen, a file named by its
 * path, an upload the backend keeps open, and a missing file. start launches the backend with a
 * script and an AppHarness that records the connection, upload and action messages, then waits for
 * connected. Results are read from backend.uploads, which holds the received bytes by file name,
 * from the backend's scans by code, and from the messages the harness recorded.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.db.entries.FileCacheEntry;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.PictureView;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyCameraTriggerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;

import stubs.backend.StandInBackend;

/**
 * J8: a camera picture or a file uploaded over the binary protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private StandInBackend backend;
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
        BackendHarness.stop(backend);
    }

    private void start(String script) {
        backend = BackendHarness.start(script);
        app = new AppHarness("connected", "uploadFileRequest", "uploadFileProgress", "uploadFileFinished", "uploadFileCancel", "action");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
    }

    @Test
    public void takenPictureIsUploadedAnsweredWithCaptureAndThenShownFromTheCache() throws Exception {
        start("{}");
        // The camera interaction names the file calf-12.jpg, and the capture action's code photo
        // becomes the code of the scan sent after the upload.
        backend.sendToClients(new JSONObject().put("name", "screen").put("payload", new JSONObject(
                "{\"ui\": {\"name\": \"test_screen_camera\"}, \"interaction\": {\"camera\": {\"fileName\": \"calf-12.jpg\", \"size\": 640}},"
                        + " \"action\": {\"capture\": {\"code\": \"photo\"}}}")));
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, WallabyCameraTriggerView.class).size() == 1));
        app.runFor(100);
        // The short wait lets the camera view ask for its permission before the test grants it.
        app.answerPermission(true);
        WallabyCameraTriggerView camera = app.views(R.id.fragment_container, WallabyCameraTriggerView.class).get(0);

        camera.findViewById(R.id.trigger).performClick();
        app.runFor(0);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.controls).getVisibility());
        // The trigger takes the picture and shows the controls; the upload control then starts the
        // upload.
        camera.findViewById(R.id.controlUpload).performClick();

        // The socket's thread sends the scan, which can reach the backend before the harness has
        // recorded the finished message and before the progress posted to the main thread shows.
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "photo").size() == 1 && app.last("uploadFileFinished") != null));
        // The upload's progress is shown over the camera.
        assertTrue(app.runUntil(() -> ((ViewGroup) camera.findViewById(R.id.uploadProgress)).getChildCount() == 1));
        // The photo scan lists the uploaded file by name and size; the size must equal the byte
        // count the backend received.
        JSONObject file = BackendHarness.scans(backend, "photo").get(0).getJSONArray("files").getJSONObject(0);
        assertEquals("calf-12.jpg", file.getString("name"));
        byte[] uploaded = backend.uploads.get("calf-12.jpg");
        assertEquals(uploaded.length, file.getLong("size"));
        ByteBuffer picture = (ByteBuffer) app.last("uploadFileRequest").obtainCustomObject("data");
        // Only the bytes up to the buffer's limit are compared, since the backing array can be
        // longer than the data.
        assertArrayEquals(Arrays.copyOf(picture.array(), picture.limit()), uploaded);
        // A JPEG.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);

        // The next screen shows the picture by the cacheID the backend answered, from the cache.
        String cacheId = app.last("uploadFileFinished").obtainStringWithPath("cacheID");
        // The supplier queries the file cache again on each call and matches the entry by the
        // cacheID the backend answered.
        Supplier<Optional<FileCacheEntry>> cached = () -> FileCacheEntry.loadSortedByTimestamp().stream().filter(entry -> cacheId.equals(entry.getCacheId())).findFirst();
        assertTrue(app.runUntil(() -> cached.get().isPresent()));
        String path = cached.get().get().getPath();
        BackendHarness.showMedia(backend, path, "image/jpeg", cacheId);
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, PictureView.class).size() == 1));
        // No requestFile message went to the backend, so the picture was shown from the cache.
        assertTrue(backend.received.stream().noneMatch(message -> "requestFile".equals(message.optString("name"))));
    }

    @Test
    public void fileIsUploadedByItsPathAndAnUnfinishedOneOnlyReportsProgress() {
        // With keepUploadsOpen the backend takes the bytes but does not finish the upload.
        start("{\"keepUploadsOpen\": true}");
        byte[] report = new byte[50 * 1024];
        // A fixed seed gives 51,200 identical bytes on every run, so the comparison below is
        // repeatable.
        new Random(12).nextBytes(report);
        BaseApplication.getFileHandler().write(report, "report.csv", FileHandler.FILE_CACHE);
        JsonData request = new JsonData();
        request.writeValue("filePath", "report.csv");
        app.send("uploadFileRequest", request);

        assertTrue(app.runUntil(() -> backend.uploads.containsKey("report.csv")));
        assertArrayEquals(report, backend.uploads.get("report.csv"));
        app.runFor(200);
        assertTrue(app.last("uploadFileProgress").obtainNonEmptyNumberWithPath("progress", 0).floatValue() > 0.5f);
        // All bytes arrived and progress passed one half, yet no finished message came while the
        // upload stays open.
        assertNull(app.last("uploadFileFinished"));
    }

    @Test
    public void missingFileSendsNoFileAndNoCapture() {
        start("{}");
        JsonData request = new JsonData();
        request.writeValue("filePath", "missing.csv");
        app.send("uploadFileRequest", request);
        // Gives a failed upload time to report before the checks.
        app.runFor(500);
        assertTrue(backend.uploads.isEmpty());
        assertEquals("missing.csv", app.last("uploadFileCancel").obtainStringWithPath("path"));
        // The cancel carries the requested path, and no capture action follows a file that was
        // never sent.
        assertTrue(app.messages.stream().noneMatch(message -> message.key().equals("action")
                && "capture".equals(message.data().obtainStringWithPath("name"))));
    }
}
