/*
 * Applies settings delivered in a newSettings message, such as a scanned code, and then reloads
 * the modules. The settings string is split on colons, and its first two parts go to
 * SettingsStore.validateSettings. The validated JSON chooses whether the stored private settings
 * are reset, merged or replaced, and a toast reports the outcome. The module list is then read
 * back from the store and passed to the module manager for reloading, and a failure there closes
 * the app with an error code.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.settings.SettingsStore;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Set;

/**
 * Reacts on newSettings message<br>
 */
public class SettingsUpdater extends ActivityMessageModule {

    /**
     * Payload key that holds the raw settings string.
     */
    public static final String SETTINGS = "settings";

    public SettingsUpdater(Activity activity, ModuleManager moduleManager,
                           JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("newSettings");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("newSettings")) {
            handleNewSettings(payload);
        }
    }

    private void handleNewSettings(JsonData payload) {
        // A missing value stops here, while an empty string goes on and fails the format check,
        // because splitting it gives a single part.
        String newSettings = payload.obtainStringWithPath(SETTINGS);
        if (newSettings == null) {
            Logging.missingParameter(SETTINGS);
            return;
        }
        handleNewSettings(newSettings);
    }

    /**
     * Accepts the raw string directly. Subclasses can call it or override the reset, merge and
     * replace steps below.
     */
    protected void handleNewSettings(String newSettings) {
        // Only the first two colon-separated parts are used: "a:b:c" passes "a" and "b" to
        // validation and ignores "c", while "a" alone is rejected.
        String[] rawSettings = newSettings.split(":");
        if (rawSettings.length < 2) {
            Logging.error("Invalid scanned settings format.");
            ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid));
            return;
        }
        JsonData settingsToSave = SettingsStore.validateSettings(rawSettings[0], rawSettings[1]);
        if (settingsToSave == null) {
            Logging.error("Validation of settings unsuccessful.");
            ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid));
            return;
        }
        // Both flags are read from the validated JSON and default to false. Reset wins when both
        // are set, and when neither is set the settings are replaced.
        if (settingsToSave.obtainNonEmptyBooleanWithPath("_resetSettings", false)) {
            resetSettings();
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Reset settings and restart app.");
            }
            ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsResetSuccessful), ToastWriter.DURATION_LONG);
        } else if (settingsToSave.obtainNonEmptyBooleanWithPath("_mergeSettings", false)) {
            // Only the merge path can fail after validation, and a failure returns before any
            // module reload.
            if (!mergeSettings(settingsToSave)) {
                Logging.error("Settings scan failed. Reason merge failed.");
                ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid));
                return;
            }
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Merge settings and restart app.");
            }
            ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsMergeSuccessful), ToastWriter.DURATION_LONG);
        } else {
            // replace is default
            replaceSettings(settingsToSave);
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Replace settings and restart app.");
            }
            ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsReplaceSuccessful), ToastWriter.DURATION_LONG);
        }

        // Modules are read back from the store rather than from settingsToSave, so after a reset
        // they come from whatever settings the store still provides.
        try {
            JsonData rawModules = BaseApplication.getSettingsStore().obtainSettingsModules();
            if (rawModules == null) {
                Logging.error("No modules defined.");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode38);
                return;
            }
            moduleManager.reloadModule(
                    rawModules,
                    application,
                    activity);
        } catch (Exception e) {
            // Any exception while reading or reloading is reported with errorCode1 and closes the
            // app. A null module set uses errorCode38 instead.
            Logging.error("Could not initialize ModuleManager." + e.getMessage());
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode1);
        }
    }

    /**
     * The whole reset is deleting the private settings file. Being protected, it can be overridden
     * together with merge and replace.
     */
    protected void resetSettings() {
        BaseApplication.getSettingsStore().deletePrivateSettingsFile();
    }

    protected boolean mergeSettings(JsonData newSettings) {
        return BaseApplication.getSettingsStore().mergeAndSaveSettings(newSettings);
    }

    protected void replaceSettings(JsonData newSettings) {
        BaseApplication.getSettingsStore().writePrivateSettingsFile(newSettings);
    }

}
