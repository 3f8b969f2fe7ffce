/*
 * Tests feeder pairing and access tickets against a StandInFeeder, and the web UI's helper
 * messages against StandInHttp and StandInBackend servers on local ports. Each test sends a
 * message through AppHarness, answers any dialog the app opens by filling in its field and
 * clicking a button, and reads the outcome from the last recorded scan message, so every result
 * arrives as a scan rather than as a return value. Pairing has to come before tickets: registerTA
 * stores an entry per ta under askKeys, and createAST answers with that entry's deviceId. The
 * teardown stops only the servers the test started.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import de.renrira.calfappgo.services.RenriraFirebaseMessageService;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.StandInBackend;
import stubs.backend.StandInHttp;
import stubs.feeder.StandInFeeder;

/**
 * J17 feeder pairing and tickets, J18 the web UI's native helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeederTest {
    private AppHarness app;
    private StandInFeeder feeder;
    private StandInHttp http;
    private StandInBackend backend;

    /**
     * Only app is set by every test. Each server field stays null unless the test started that
     * server, hence the checks.
     */
    @After
    public void stop() {
        app.stop();
        if (feeder != null) {
            feeder.stop();
        }
        if (http != null) {
            http.stop();
        }
        if (backend != null) {
            BackendHarness.stop(backend);
        }
    }

    private JsonData request(String json) throws Exception {
        return new JsonData(json);
    }

    /**
     * Acts on the newest dialog shown, so it must be called straight after the message that opened
     * it. runFor(0) lets the click's result reach the recorded messages.
     */
    private void enterInDialog(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        app.runFor(0);
    }

    /**
     * The host names the port the feeder was started on. A four-digit token is refused with
     * Invalid app token.; then the token the feeder was started with is entered.
     */
    private void pair() throws Exception {
        app.send("registerTA", request("{\"ta\": \"ta-1\", \"feederName\": \"Feeder 1\", \"host\": \"127.0.0.1:8767\"}"));
        enterInDialog(R.id.apptoken, "1234", R.id.validate_click);
        assertEquals("Invalid app token.", app.last("scan").obtainStringWithPath("error"));
        enterInDialog(R.id.apptoken, "12345678", R.id.validate_click);
    }

    @Test
    public void pairingStoresTheFeedersKeyAndTicketsAreGrantedOrDenied() throws Exception {
        feeder = new StandInFeeder(8767, "12345678", "leaf").start();
        app = new AppHarness("scan");
        pair();
        // Two scans are expected: the refused token's error, then the pairing result.
        assertTrue(app.runUntil(() -> app.messages.size() == 2));
        assertNull(app.last("scan").obtainStringWithPath("error"));
        // askKeys is a JSON object keyed by ta. Its ask must equal the first ask held by the
        // feeder.
        JSONObject keys = new JSONObject(BaseApplication.getFileHandler().readContent("askKeys", FileHandler.PRIVATES));
        assertEquals(feeder.asks.values().iterator().next(), keys.getJSONObject("ta-1").getString("ask"));

        app.send("createAST", request("{\"ta\": \"ta-1\", \"reason\": \"Feed calf 12\"}"));
        // Consent is given for five minutes through the minutes field of the ticket dialog.
        enterInDialog(R.id.minutes, "5", R.id.validate_click);
        assertNotNull(app.last("scan").obtainStringWithPath("result.AST"));
        assertEquals(keys.getJSONObject("ta-1").getString("deviceId"), app.last("scan").obtainStringWithPath("result.clientId"));

        // Clicking the abort button of the consent dialog answers with Access denied. instead of a
        // ticket.
        app.send("createAST", request("{\"ta\": \"ta-2\", \"reason\": \"Feed calf 13\"}"));
        ShadowDialog.getLatestDialog().findViewById(R.id.abort_click).performClick();
        app.runFor(0);
        assertEquals("Access denied.", app.last("scan").obtainStringWithPath("error"));

        // The ticket granted for five minutes needs no second consent.
        long scans = app.messages.size();
        app.send("createAST", request("{\"ta\": \"ta-1\", \"reason\": \"Feed calf 12\"}"));
        // Exactly one more message and no dialog to answer: the earlier five-minute grant for ta-1
        // is used again.
        assertEquals(scans + 1, app.messages.size());
        assertNotNull(app.last("scan").obtainStringWithPath("result.AST"));

        app.send("requestAuthToken", request("{\"feeders\": [{\"ta\": \"ta-1\", \"host\": \"127.0.0.1:8767\"}]}"));
        // The token comes back asynchronously, so the test polls the text of the last scan until
        // feeder-token-1 appears.
        assertTrue(app.runUntil(() -> app.last("scan").getRoot().toString().contains("feeder-token-1")));
    }

    @Test
    public void feederWithACertificateOfAnotherIssuerIsRefused() throws Exception {
        // The only difference from the passing pairing test is rogue in place of leaf. The pairing
        // fails with Invalid signature. and nothing is stored.
        feeder = new StandInFeeder(8767, "12345678", "rogue").start();
        app = new AppHarness("scan");
        pair();
        assertTrue(app.runUntil(() -> app.messages.size() == 2));
        assertEquals("Invalid signature.", app.last("scan").obtainStringWithPath("error"));
        assertNull(BaseApplication.getFileHandler().readContent("askKeys", FileHandler.PRIVATES));
    }

    @Test
    public void wrongAppTokenIsARegisterError() throws Exception {
        feeder = new StandInFeeder(8767, "12345678", "leaf").start();
        app = new AppHarness("scan");
        app.send("registerTA", request("{\"ta\": \"ta-1\", \"feederName\": \"Feeder 1\", \"host\": \"127.0.0.1:8767\"}"));
        // A wrong token of eight digits yields Register error., not the Invalid app token. that a
        // four-digit one gets.
        enterInDialog(R.id.apptoken, "87654321", R.id.validate_click);
        assertTrue(app.runUntil(() -> app.last("scan") != null));
        assertEquals("Register error.", app.last("scan").obtainStringWithPath("error"));
        assertNull(BaseApplication.getFileHandler().readContent("askKeys", FileHandler.PRIVATES));
    }

    @Test
    public void helpersAnswerTheWebUi() throws Exception {
        // StandInHttp serves hello.json from a temp file, looked up by name from its file map.
        http = new StandInHttp(8766, new JSONObject().put("hello.json", writeTemp("{\"hello\": 1}"))).start();
        backend = BackendHarness.start("{}");
        // The backend runs with an empty script so the app can connect. The helpers are checked
        // only after connected has arrived.
        app = new AppHarness("scan", "connected");
        assertTrue(app.runUntil(() -> app.last("connected") != null));

        app.send("httpRequest", request("{\"url\": \"http://127.0.0.1:8766/files/hello.json\", \"method\": \"GET\"}"));
        assertTrue(app.runUntil(() -> app.last("scan") != null));
        // Reads the status code from the nested response, with 0 as the fallback, so a missing
        // value fails the equality check instead of throwing.
        assertEquals(200, app.last("scan").obtainNonEmptyNumberWithPath("response.result.statusCode", 0).intValue());

        // convert takes base64 text in the named codepage. The test only checks that the answer
        // contains Calf.
        app.send("convert", request("{\"codepage\": \"UTF-32BE\", \"text\": \"AAAAQwAAAGEAAABsAAAAZg==\"}"));
        assertTrue(app.last("scan").getRoot().toString().contains("Calf"));

        // A parameter that is written is expected in the answer to the read that follows.
        app.send("renriraBackendParamWrite", request("{\"startScreen\": \"dashboard\"}"));
        app.send("renriraBackendParamRead", request("{\"callback\": \"params\"}"));
        assertTrue(app.last("scan").getRoot().toString().contains("dashboard"));

        // The app's message service, created as the host creates it, takes the device's message
        // intent as its own start hands it on, and makes the RemoteMessage of it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("message", "Calf 12 was fed");
        Robolectric.buildService(RenriraFirebaseMessageService.class).create().get().handleIntent(message);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously. Its text is the message extra put on the
        // intent.
        assertTrue(app.runUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        assertEquals("Calf 12 was fed", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void searchOnTheWifiFindsTheFeeder() throws Exception {
        // The feeder also answers searches on 8768. Connected Wi-Fi is made the active network
        // before the app starts.
        feeder = new StandInFeeder(8767, "12345678", "leaf").start().answerSearches(8768);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app = new AppHarness("action", "newContext");
        // The screen defines an ssdpResponse action with code found. The ssdp message then starts
        // the search, and the test waits for that action.
        app.send("screen", request("{\"ui\": {\"name\": \"test_screen_home\"}, \"action\": {\"ssdpResponse\": {\"code\": \"found\"}}}"));
        app.send("ssdp", new JsonData());
        assertTrue(app.runUntil(() -> app.last("action") != null && "ssdpResponse".equals(app.last("action").obtainStringWithPath("name"))));
        // The replies go into the screen's context for the action.
        assertTrue(app.last("newContext").obtainStringWithPath("ssdpResponse").contains("AL: <ta:control><http://127.0.0.1:8767>"));
    }

    /**
     * Returns an absolute path for StandInHttp's file map. The file is deleted when the JVM exits,
     * and the content is written in the platform's default charset.
     */
    private static String writeTemp(String content) throws Exception {
        java.io.File file = java.io.File.createTempFile("stand-in", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), content.getBytes());
        return file.getAbsolutePath();
    }
}
