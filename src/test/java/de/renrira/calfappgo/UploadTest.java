package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyCameraTriggerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        app = new AppHarness("connected", "uploadFileProgress", "uploadFileFinished");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
    }

    @Test
    public void takenPictureIsUploadedAndAnsweredWithCapture() throws Exception {
        start("{}");
        backend.sendToClients(new JSONObject().put("name", "screen").put("payload", new JSONObject(
                "{\"ui\": {\"name\": \"test_screen_camera\"}, \"interaction\": {\"camera\": {\"fileName\": \"calf-12.jpg\", \"size\": 640}},"
                        + " \"action\": {\"capture\": {\"code\": \"photo\"}}}")));
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, WallabyCameraTriggerView.class).size() == 1));
        app.runFor(100);
        app.answerPermission(true);
        WallabyCameraTriggerView camera = app.views(R.id.fragment_container, WallabyCameraTriggerView.class).get(0);

        camera.findViewById(R.id.trigger).performClick();
        app.runFor(0);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.controls).getVisibility());
        camera.findViewById(R.id.controlUpload).performClick();

        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "photo").size() == 1));
        JSONObject file = BackendHarness.scans(backend, "photo").get(0).getJSONArray("files").getJSONObject(0);
        assertEquals("calf-12.jpg", file.getString("name"));
        byte[] uploaded = backend.uploads.get("calf-12.jpg");
        assertEquals(uploaded.length, file.getLong("size"));
        // A JPEG.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        assertTrue(app.last("uploadFileFinished").obtainStringWithPath("cacheID") != null);
    }

    @Test
    public void fileIsUploadedByItsPathAndAnUnfinishedOneOnlyReportsProgress() {
        start("{\"keepUploadsOpen\": true}");
        BaseApplication.getFileHandler().write(new byte[50 * 1024], "report.csv", 64);
        JsonData request = new JsonData();
        request.writeValue("filePath", "report.csv");
        app.send("uploadFileRequest", request);

        assertTrue(app.runUntil(() -> backend.uploads.containsKey("report.csv")));
        assertEquals(50 * 1024, backend.uploads.get("report.csv").length);
        app.runFor(200);
        assertTrue(app.last("uploadFileProgress").obtainNonEmptyNumberWithPath("progress", 0).floatValue() > 0.5f);
        assertNull(app.last("uploadFileFinished"));
    }
}
