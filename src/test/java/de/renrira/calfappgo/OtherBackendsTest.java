/*
 * Starts the app with signed module settings that swap in other backends, then checks how each one
 * talks to the app. The backends tried are a local backend running in a WebView page, a WebView
 * socket and a light text socket against BackendHarness, a secure socket's frontend path, and a
 * native library. Two tests use StandInHttp on port 8766. In the first, a failed log upload keeps
 * the file and a later tick sends it as a zip and deletes it. In the second, a zip is unpacked
 * only when its signature checks out.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.renrira.calfappgo.module.RenriraLocalBackend;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.LocalBackend;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.backend.StandInBackend;
import stubs.backend.StandInHttp;
import stubs.host.DeviceWebView;
import stubs.signer.SignSettings;

/**
 * J19 the other backends, J20 log upload and fetch-and-unpack.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBackendsTest {
    private AppHarness app;
    private StandInBackend backend;
    private StandInHttp http;

    @After
    public void stop() {
        app.stop();
        // backend and http are set only by the tests that need them, so each is checked before it
        // is shut down.
        if (backend != null) {
            BackendHarness.stop(backend);
        }
        if (http != null) {
            http.stop();
        }
    }

    /**
     * Takes the given modules as the app's signed settings, which reloads the modules, and with
     * restart starts the app anew with them.
     */
    private void startWith(String modules, boolean restart, String... keys) throws Exception {
        // keys are the message names that a test later reads through app.last.
        app = new AppHarness(keys);
        JsonData settings = new JsonData();
        // The module map is wrapped as {"modules": ...} and signed with the key in
        // SignSettings.KEY_FILE, so newSettings carries signed settings.
        settings.writeValue("settings", SignSettings.sign("{\"modules\": " + modules + "}", SignSettings.KEY_FILE));
        app.send("newSettings", settings);
        app.runFor(0);
        // With restart, the harness is stopped and a new one is built with the same keys, so the
        // modules come up at start; otherwise listen() is called on the running harness.
        if (restart) {
            app.stop();
            app = new AppHarness(keys);
        } else {
            app.listen();
        }
    }

    /**
     * These modules are shared by every test: the unexpected error dialog, context, action, and a
     * layout manager whose web fallback is RenriraWebFallback. The trailing comma lets a test
     * append its backend and close the brace, e.g. "{" + BASE + "\"RustBackend\": {...}}".
     */
    private static final String BASE = "\"de.wellavel.wallaby.android_lib.error.UnexpectedError\": {}, \"WallabyContext\": {}, \"Action\": {},"
            + " \"LayoutManagerView\": {\"enableWebFallback\": true, \"webFallbackClass\": \"de.renrira.calfappgo.module.RenriraWebFallback\"}, ";

    @Test
    public void localBackendAnswersTheHeloWithAScreenFromItsPage() throws Exception {
        startWith("{" + BASE + "\"RenriraLocalBackend\": {\"backendFolder\": \"backend\", \"backendPart\": \"calf\"}}", false, "connected", "newContext");
        LocalBackend local = (LocalBackend) BaseApplication.obtainModuleManager().obtainMessageModule(RenriraLocalBackend.class);
        // The backend's WebView sits in a private field of LocalBackend; it is read by reflection
        // to see which URL was loaded and to reach the script interface.
        Field field = LocalBackend.class.getDeclaredField("backend");
        field.setAccessible(true);
        WebView page = (WebView) field.get(local);
        // The backendFolder and backendPart from the settings appear in the loaded page path, with
        // resetSession=true as the query.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("backend/templates/calf/en/mobile-backend.min.html?resetSession=true"));

        // Robolectric runs no script: the test calls the interface as the page does.
        Object android = shadowOf(page).getJavascriptInterface("Android");
        Method emit = android.getClass().getMethod("emit", String.class, String.class);
        emit.setAccessible(true);
        // Both methods are found by reflection because the interface object's type is only known
        // at run time.
        Method initialized = android.getClass().getMethod("initialized");
        initialized.setAccessible(true);
        // After initialized, the app is expected to record connected and run a script in the page
        // whose JSON has the code helo.
        initialized.invoke(android);
        app.runFor(0);
        assertNotNull(app.last("connected"));
        assertTrue(((DeviceWebView) shadowOf(page)).takeScripts().get(0)[0].toString().contains("\"code\":\"helo\""));
        // A screen event followed by end is expected to build the home screen: one WebView in
        // fragment_container that loads the frontend page.
        emit.invoke(android, "screen", "{\"ui\": {\"name\": \"home\"}}");
        emit.invoke(android, "end", "null");
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, WebView.class).size() == 1));
        assertTrue(shadowOf(app.views(R.id.fragment_container, WebView.class).get(0)).getLastLoadedUrl()
                .contains("backend/templates/en/mobile-frontend.min.html?resetSession=true&embedded=android&edid="));

        JsonData scan = new JsonData();
        scan.writeValue("code", "go");
        // The first script taken after the scan must carry the scan's code, which shows that the
        // app forwards the scan to the page.
        app.send("scan", scan);
        assertTrue(((DeviceWebView) shadowOf(page)).takeScripts().get(0)[0].toString().contains("\"code\":\"go\""));
    }

    @Test
    public void webViewSocketGreetsWithItsFrontendAndTheLightSocketTalksText() throws Exception {
        // The backend answers helo with a home screen and answers the exact text {"ping":1} with
        // pong. The triple escapes put that text, with its quotes, as a JSON key inside a Java
        // string.
        backend = BackendHarness.start("{\"answers\": {\"helo\": [{\"name\": \"screen\", \"payload\": {\"ui\": {\"name\": \"home\"}}}]},"
                + " \"textAnswers\": {\"{\\\"ping\\\":1}\": \"pong\"}}");
        startWith("{" + BASE + "\"de.wellavel.wallaby.android_lib.module.logic.backend.websocket.WebViewWebSocket\": {\"url\": \"ws://127.0.0.1:8765/\", \"backendFolder\": \"backend\"},"
                + " \"WebSocketLight\": {\"url\": \"ws://127.0.0.1:8765/light\"}}", false, "pong");
        // The WebView socket greets the backend; its frontend comes from the assets.
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() >= 1));
        IPathProvider paths = (IPathProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IPathProvider.class);
        String page = paths.obtainFrontendPath();
        // For this socket the frontend path is a file URL into the app's assets.
        assertTrue(page.startsWith("file:///android_asset/backend/templates/en/frontend-min.html?resetSession=true&embedded=android&edid="));
        // The page that the web view loads is there.
        app.activity().getAssets().open(page.substring("file:///android_asset/".length(), page.indexOf('?'))).close();

        JsonData ping = new JsonData();
        ping.writeValue("ping", 1);
        // Sent again until the light socket is connected and the answer comes back.
        assertTrue(app.runUntil(() -> {
            app.send("websocketLightSend", ping);
            return app.last("pong") != null;
        }));
    }

    @Test
    public void secureSocketGivesASecureFrontendPath() throws Exception {
        startWith("{" + BASE + "\"de.wellavel.wallaby.android_lib.module.WebSocket\": {\"url\": \"wss://127.0.0.1:8765/\"}}", false);
        IPathProvider paths = (IPathProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IPathProvider.class);
        // A wss URL turns into an https frontend path on the same host and port.
        assertTrue(paths.obtainFrontendPath().startsWith("https://127.0.0.1:8765/?embedded=android"));
    }

    @Test
    public void nativeBackendAnswersEachEvent() throws Exception {
        // restart is true here, so the native library named in the settings is loaded when the app
        // starts anew; runFor(200) gives it time before the scan.
        startWith("{" + BASE + "\"RustBackend\": {\"library\": \"standinbackend\"}}", true, "end");
        app.runFor(200);
        JsonData scan = new JsonData();
        scan.writeValue("code", "go");
        app.send("scan", scan);
        assertTrue(app.runUntil(() -> app.last("end") != null));
        // The end answer echoes the scan's code as name and carries the device id as payload.edid.
        assertEquals("go", app.last("end").obtainStringWithPath("name"));
        assertEquals(BaseApplication.obtainDeviceId(), app.last("end").obtainStringWithPath("payload.edid"));
    }

    @Test
    public void logIsUploadedAndDeletedAndAFailedOneKept() throws Exception {
        http = new StandInHttp(8766, new JSONObject()).start();
        // failing is set before the first tick, so the first upload attempt fails.
        http.failing = true;
        app = new AppHarness();
        // The log is written straight into the upload folder with a long-past hour in its name.
        assertTrue(BaseApplication.getFileHandler().write("line\n", "upload/2020-01-01_10_old.log", FileHandler.LOGS, FileHandler.CREATE_PATH));
        app.send("tick", new JsonData());
        app.runFor(1000);
        // After the failed attempt, the file is still listed for upload.
        assertEquals(1, Logging.listLastLogFiles().length);

        http.failing = false;
        app.send("tick", new JsonData());
        // The upload arrives under the log's name with .zip in place of .log; once it succeeds,
        // the file is deleted.
        assertTrue(app.runUntil(() -> http.uploads.containsKey("2020-01-01_10_old.zip")));
        assertTrue(app.runUntil(() -> Logging.listLastLogFiles().length == 0));
    }

    @Test
    public void signedZipIsFetchedAndUnpackedAndABadOneRefused() throws Exception {
        // The zip holds one entry, calves/12.json, whose text is compared after unpacking.
        File zip = File.createTempFile("calves", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("calves/12.json"));
            out.write("{\"calf\": 12}".getBytes());
            out.closeEntry();
        }
        // The server maps the name calves.zip to the temp file's path, so the fetch URL under
        // /files/ serves this zip.
        http = new StandInHttp(8766, new JSONObject().put("calves.zip", zip.getAbsolutePath())).start();
        app = new AppHarness("fetchAndUnpackFinished", "fetchAndUnpackFailed");
        File destination = new File(app.activity().getFilesDir(), "unpacked");
        JsonData fetch = new JsonData();
        fetch.writeValue("url", "http://127.0.0.1:8766/files/calves.zip");
        fetch.writeValue("destinationFolder", destination.getAbsolutePath());
        // This first signature was not made over the zip's bytes, so the fetch must fail and
        // nothing may be unpacked.
        fetch.writeValue("signature", Base64.getEncoder().encodeToString(new byte[256]));
        app.send("fetchAndUnpack", fetch);
        assertTrue(app.runUntil(() -> app.last("fetchAndUnpackFailed") != null));
        assertTrue(!new File(destination, "calves/12.json").exists());

        Signature signature = Signature.getInstance("SHA256withRSA");
        // The second signature is SHA256withRSA over the zip's exact bytes, made with the PKCS#8
        // key in SignSettings.KEY_FILE, the file that also signs the settings. The same fetch data
        // is then sent again with only the signature replaced.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(SignSettings.KEY_FILE).toPath()))));
        signature.update(Files.readAllBytes(zip.toPath()));
        fetch.writeValue("signature", Base64.getEncoder().encodeToString(signature.sign()));
        app.send("fetchAndUnpack", fetch);
        assertTrue(app.runUntil(() -> app.last("fetchAndUnpackFinished") != null));
        // The unpacked file sits under destination at the entry's own path.
        assertEquals("{\"calf\": 12}", new String(Files.readAllBytes(new File(destination, "calves/12.json").toPath())));
    }
}
