/*
 * Checks the app's backend connection against a scripted StandInBackend: registration and helo,
 * scans that are held until an end arrives, the overlay after a scan's answer, and reconnecting
 * after the server has gone. Each test starts the backend before the app, so the app can connect
 * on its first try. Tests then wait on messages recorded by AppHarness or on the backend's
 * received list. The script's answers map gives the replies sent to a scan code, and withoutEnd
 * lists the codes whose answers carry no end.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StandInBackend;

/**
 * J4: RenriraWebSocket against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Helo is answered with the home screen and token-1. Because first is listed under withoutEnd,
     * a scan sent after first stays queued until the test pushes an end itself.
     */
    private static final String SCRIPT = "{\"answers\": {\"helo\": [{\"name\": \"screen\", \"payload\": {\"ui\": {\"name\": \"home\"}, \"authToken\": \"token-1\"}}]},"
            + " \"withoutEnd\": [\"first\"]}";
    private StandInBackend backend;
    private AppHarness app;

    /**
     * Runs after each test. Every test sets both app and backend before its first assertion.
     */
    @After
    public void stop() {
        app.stop();
        BackendHarness.stop(backend);
    }

    private static JsonData scan(String code) {
        JsonData scan = new JsonData();
        scan.writeValue("code", code);
        return scan;
    }

    @Test
    public void registersSendsHeloAndHoldsScansUntilEnd() throws Exception {
        backend = BackendHarness.start(SCRIPT);
        // Written before the harness creates the activity, so the helo sent on connecting already
        // carries this key.
        BaseApplication.getFileHandler().write("api-key-1", "apiKey", FileHandler.PRIVATES);
        app = new AppHarness("end");
        // The answers to register and helo each end with "end".
        assertTrue(app.runUntil(() -> app.messages.size() == 2));

        // register is the first message the backend receives, and its whole payload is the device
        // id.
        JSONObject register = backend.received.get(0);
        assertEquals("register", register.getString("name"));
        assertEquals(BaseApplication.obtainDeviceId(), register.getString("payload"));
        JSONObject helo = BackendHarness.scans(backend, "helo").get(0);
        assertEquals("api-key-1", helo.getString("apiKey"));
        assertEquals("android", helo.getString("_deviceType"));
        assertEquals(BuildConfig.VERSION_NAME, helo.getString("_appVersion"));

        app.send("scan", scan("first"));
        app.send("scan", scan("second"));
        // first is sent, but its answer brings no end. Running on for 300 ms shows that second is
        // being held back, not merely late.
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "first").size() == 1));
        app.runFor(300);
        assertEquals(0, BackendHarness.scans(backend, "second").size());

        // An end pushed from the server releases the queued scan.
        backend.sendToClients(new JSONObject().put("name", "end").put("payload", new JSONObject()));
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "second").size() == 1));
        // The token that came with the helo's answer goes with every later scan.
        assertEquals("token-1", BackendHarness.scans(backend, "second").get(0).getString("authToken"));
        assertEquals("token-1", BaseApplication.getFileHandler().readContent("authenticationTokenKey", FileHandler.WALLABY_LIB | FileHandler.PRIVATES));
    }

    @Test
    public void theUserActionOverlayGoesWithTheAnswerToAScan() throws Exception {
        backend = BackendHarness.start(SCRIPT);
        app = new AppHarness("backendResponseReceived");
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() == 1 && app.messages.size() == 2));

        // The UI thread waits until the answer is in, as a busy one does on a fast network.
        BaseApplication.obtainModuleManager().sendMessage("scan", scan("second"));
        // Sleeps without idling the main looper, for up to 500 rounds of 20 ms, that is ten
        // seconds, until a third message is recorded. Only after that does runFor let the UI
        // thread catch up.
        for (int i = 0; i < 500 && app.messages.size() < 3; i++) {
            Thread.sleep(20);
        }
        app.runFor(200);
        assertEquals(1, BackendHarness.scans(backend, "second").size());
        // Once the answer is in, no trigger_user_action view is left in the activity.
        assertNull(app.activity().findViewById(R.id.trigger_user_action));
    }

    @Test
    public void reconnectsAfterTheServerWentAwayAndSendsAQueuedScan() {
        backend = BackendHarness.start(SCRIPT);
        app = new AppHarness("disconnected", "reconnect");
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() == 1));

        // Stopping the server drops the connection. The app should then report disconnected, and
        // the scan sent next must wait for a new connection.
        BackendHarness.stop(backend);
        assertTrue(app.runUntil(() -> app.last("disconnected") != null));
        app.send("scan", scan("during-outage"));

        // No end follows register and helo now, so the new connection alone sends the scan.
        backend = BackendHarness.start("{\"withoutEnd\": [\"register\", \"helo\"]}");
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "during-outage").size() == 1));
        assertTrue(app.last("reconnect") != null);
        // The new connection registers again before it sends anything else.
        assertEquals("register", backend.received.get(0).optString("name"));
    }
}
