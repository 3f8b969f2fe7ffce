/*
 * Starts the app with the settings it ships with, with no backend, and checks the layout module,
 * the fragment container and the version label are in place. It checks that the back key becomes a
 * back action without finishing the activity. It also checks that a settings-update.json in the
 * assets decides which modules SettingsStore returns.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.LayoutManagerView;
import de.wellavel.wallaby.android_lib.settings.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the start with the shipped settings, settings-update.json and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void startsWithShippedSettingsAndSendsBackAsAction() {
        // The names passed to AppHarness are the messages this test reads back with last.
        app = new AppHarness("action", "backPressed");
        assertNotNull(BaseApplication.obtainModuleManager().obtainMessageModule(LayoutManagerView.class));
        assertNotNull(app.activity().findViewById(R.id.fragment_container));
        // SplashScreen writes the version on applicationStart.
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) app.activity().findViewById(R.id.appVersion)).getText().toString());

        app.activity().onBackPressed();
        assertNotNull(app.last("backPressed"));
        assertEquals("back", app.last("action").obtainStringWithPath("name"));
        // The activity is not finishing, so the back key is turned into the action instead of
        // closing the app.
        assertTrue(!app.activity().isFinishing());
    }

    @Test
    public void settingsUpdateAddsMustModulesAndDropsUnlistedOnes() {
        app = new AppHarness();
        // Written to the assets where the update file is read from; must lists Clock with interval
        // 5 and Sound, optional lists Action.
        BaseApplication.getFileHandler().write("{\"modules\": {\"must\": {\"Clock\": {\"interval\": 5}, \"Sound\": {}},"
                + " \"optional\": {\"Action\": {}}}}", "settings-update.json", FileHandler.ASSETS);
        // A new SettingsStore is built so the settings are read again after the update file
        // exists.
        JsonData modules = new SettingsStore(RuntimeEnvironment.getApplication()).obtainSettingsModules();
        assertEquals(5, modules.obtainNonEmptyNumberWithPath("Clock.interval", 0).intValue());
        assertNotNull(modules.obtainDictionaryWithPath("Sound"));
        assertNotNull(modules.obtainDictionaryWithPath("Action"));
        assertNull(modules.obtainDictionaryWithPath("Trigger"));
        // Exactly three modules remain, Clock, Sound and Action; Trigger, not named in the update,
        // is dropped.
        assertEquals(3, modules.obtainNames().toStringList().size());
    }
}
