/*
 * Checks how signed settings change which modules are loaded: a bad signature is rejected, a plain
 * set replaces the module list, _mergeSettings merges into it and _resetSettings returns to the
 * defaults. It also covers the switch to the cloud backend with its API key, the overlay offered
 * after failed reconnects, and settings read from a scanned barcode. signed produces message data
 * in the shape newSettings and the barcode scan take. There is no @Before: each test builds its
 * own AppHarness, and only one starts a backend, which is why stop checks backend for null.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.renrira.calfappgo.module.RenriraLocalBackend;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.Clock;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.Sound;
import de.wellavel.wallaby.android_lib.module.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StandInBackend;
import stubs.signer.SignSettings;

/**
 * J13: signed settings by message and by scan, and the backend switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHarness app;
    private StandInBackend backend;

    @After
    public void stop() {
        app.stop();
        if (backend != null) {
            BackendHarness.stop(backend);
        }
    }

    private static JsonData signed(String settings) throws Exception {
        JsonData data = new JsonData();
        // The signed string goes under "settings", the key newSettings reads and the barcode test
        // takes back out.
        data.writeValue("settings", SignSettings.sign(settings, SignSettings.KEY_FILE));
        return data;
    }

    private static boolean loaded(Class<?> module) {
        // True while the module manager holds an instance of that module class.
        return BaseApplication.obtainModuleManager().obtainMessageModule(module) != null;
    }

    @Test
    public void signedSettingsReplaceMergeAndResetTheModules() throws Exception {
        app = new AppHarness("renriraNativeMessage");
        JsonData bad = new JsonData();
        // replaceFirst alters the character right after the first colon of the signed text, so the
        // signature must no longer match; Sound staying loaded shows rejected settings leave the
        // modules as they were.
        bad.writeValue("settings", SignSettings.sign("{\"modules\": {}}", SignSettings.KEY_FILE).replaceFirst(":.", ":A"));
        app.send("newSettings", bad);
        assertEquals("Invalid settings", app.last("renriraNativeMessage").obtainStringWithPath("title"));
        assertTrue(loaded(Sound.class));

        app.send("newSettings", signed("{\"modules\": {\"RenriraSettingsUpdater\": {}, \"Clock\": {}}}"));
        // Runs the tasks posted by the settings change, so the module set is updated before the
        // checks.
        app.runFor(0);
        assertTrue(loaded(Clock.class));
        // Without _mergeSettings the module list replaces the old one, so Sound, not listed, is
        // unloaded.
        assertTrue(!loaded(Sound.class));

        // In a merge a module set to null is removed and a listed one is added, so Clock goes and
        // Sound comes back.
        app.send("newSettings", signed("{\"_mergeSettings\": true, \"modules\": {\"Sound\": {}, \"Clock\": null}}"));
        app.runFor(0);
        assertTrue(loaded(Sound.class));
        assertTrue(!loaded(Clock.class));
        // The stored settings are those of the next start.
        assertTrue(BaseApplication.getFileHandler().readContent("settings.json", FileHandler.WALLABY_LIB | FileHandler.PRIVATES).contains("Sound"));

        app.send("newSettings", signed("{\"_resetSettings\": true}"));
        app.runFor(0);
        assertTrue(loaded(Clock.class));
        assertTrue(loaded(WebSocket.class));
        // Reset deletes the stored settings.json, and Clock and WebSocket are loaded again,
        // although the merge had removed Clock.
        assertNull(BaseApplication.getFileHandler().readContent("settings.json", FileHandler.WALLABY_LIB | FileHandler.PRIVATES));
    }

    @Test
    public void switchToTheCloudStoresTheApiKeyAndGreetsWithItOnceOnTheDashboard() throws Exception {
        backend = BackendHarness.start("{}");
        app = new AppHarness("renriraNativeMessage");
        // The first helo shows the connection is up before the switch.
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() == 1));
        JsonData toCloud = new JsonData();
        toCloud.writeValue("server", "cloud");
        toCloud.writeValue("apiKey", "api-key-2");
        app.send("renriraSwitchToCloudBackend", toCloud);
        app.runFor(0);
        // The switch is applied as a settings merge and reported in a message with that title.
        assertEquals("Settings merged", app.last("renriraNativeMessage").obtainStringWithPath("title"));

        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() == 2));
        JSONObject helo = BackendHarness.scans(backend, "helo").get(1);
        assertEquals("api-key-2", helo.getString("apiKey"));
        // The greeting after the switch carries the new key and asks for the dashboard path.
        assertEquals("dashboard", helo.getString("_path"));
        assertEquals("api-key-2", BaseApplication.getFileHandler().readContent("apiKey", FileHandler.PRIVATES));

        // The dashboard is asked for once only.
        BackendHarness.stop(backend);
        backend = BackendHarness.start("{}");
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "helo").size() == 1));
        // After a reconnect the helo has no _path, so the dashboard is requested only on the first
        // greeting after the switch.
        assertTrue(!BackendHarness.scans(backend, "helo").get(0).has("_path"));
    }

    @Test
    public void failedReconnectsOfferTheLocalBackend() {
        // No backend runs in this test, so every reconnect fails and the app reports
        // renriraConnectionFailed.
        app = new AppHarness("renriraConnectionFailed");
        assertTrue(app.runUntil(() -> app.last("renriraConnectionFailed") != null));
        assertNotNull(app.activity().findViewById(R.id.renrira_cloud_disconnected_overlay));

        // The overlay's button puts RenriraLocalBackend in place of RenriraWebSocket in the stored
        // modules and loads it.
        app.activity().findViewById(R.id.button_switchToLocalBackend).performClick();
        app.runFor(0);
        JsonData modules = BaseApplication.getSettingsStore().obtainSettingsModules();
        assertNotNull(modules.obtainDictionaryWithPath("RenriraLocalBackend"));
        assertNull(modules.obtainDictionaryWithPath("RenriraWebSocket"));
        assertTrue(loaded(RenriraLocalBackend.class));
    }

    @Test
    public void settingsCodeScannedWhileDisconnectedIsTaken() throws Exception {
        app = new AppHarness("disconnected");
        // With no backend the app stays disconnected and shows the settings scan trigger, so the
        // scan below is taken while disconnected.
        assertTrue(app.runUntil(() -> app.activity().findViewById(R.id.trigger_settings_scan) != null));
        JsonData scan = new JsonData();
        scan.writeValue("barcode", signed("{\"_mergeSettings\": true, \"modules\": {\"Sound\": null}}").obtainStringWithPath("settings"));
        // A barcode holding a signed settings string is applied like newSettings; this merge sets
        // Sound to null and so unloads it.
        app.send("barcodeScanned", scan);
        app.runFor(0);
        assertTrue(!loaded(Sound.class));
    }
}
