/*
 * Extends the library settings updater with API key pairing and its own handling of scanned
 * settings. On "renriraApiKeyUpdate", which RenriraBackendSwitcher sends before "newSettings", it
 * stores the key and a justPaired marker, deletes the stored authentication token, and marks a
 * pending scan. handleNewSettings splits the scanned text at ':' and validates the first two
 * parts. It then resets, merges or replaces the settings according to flags in the result, and
 * reloads the modules from the settings store. Success toasts appear only for a scan that follows
 * a key update. Toasts carry "renriraNativeMessage", the key that RenriraUIMessage queues.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;

import de.renrira.calfappgo.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.SettingsUpdater;
import de.wellavel.wallaby.android_lib.settings.SettingsStore;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Set;

public class RenriraSettingsUpdater extends SettingsUpdater {

    /**
     * Set by an API key update and cleared once a scan has been applied. The error returns before
     * that point leave it set, so a later successful scan still shows its toast.
     */
    private boolean newApiScan = false;

    public RenriraSettingsUpdater(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("renriraApiKeyUpdate");

        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        super.message(messagePath, data);
        if (messagePath.equals("renriraApiKeyUpdate")) {
            final String apiKey = data.obtainStringWithPath("apiKey");
            BaseApplication.getFileHandler().write(apiKey, "apiKey", 9);
            BaseApplication.getFileHandler().write("true", "justPaired", 9);
            // Two FileHandler flags are combined here, while the other writes in this method pass
            // 9.
            BaseApplication.getFileHandler().delete("authenticationTokenKey", FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
            // The settings scan that follows the new key reports its success.
            newApiScan = true;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean obtainJustPaired() {
        String justPaired = BaseApplication.getFileHandler().readContent("justPaired", FileHandler.PRIVATES);
        return justPaired != null && justPaired.equals("true");
    }

    @SuppressWarnings("UnusedDeclaration")
    public void resetJustPaired() {
        BaseApplication.getFileHandler().delete("justPaired", FileHandler.PRIVATES);

    }

    @Override
    protected void handleNewSettings(final String newSettingsResultString) {
        // Java's split drops trailing empty parts. "a:b:c" gives 3 parts, of which only the first
        // two are used; "a:" and "abc" give 1 part and are rejected below.
        final String[] newSettingsResult = newSettingsResultString.split(":");

        if (newSettingsResult.length < 2) {
            Logging.error("Invalid scanned settings format.");
            ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
            return;
        }


        // A null result means the two parts did not validate.
        final JsonData scanData = SettingsStore.validateSettings(newSettingsResult[0], newSettingsResult[1]);

        if (scanData == null) {
            Logging.error("Validation of settings unsuccessful.");
            ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
            return;
        }

        // _resetSettings takes priority over _mergeSettings. When neither flag is set, the scanned
        // settings replace the current ones.
        final boolean reset = scanData.obtainNonEmptyBooleanWithPath("_resetSettings", false);

        if (reset) {
            this.resetSettings();
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Reset settings and restart app.");
            }
            if (this.newApiScan) {
                ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsResetSuccessful), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
            }
        } else if (scanData.obtainNonEmptyBooleanWithPath("_mergeSettings", false)) {
            // Merge is the only mode checked for failure; a failed merge returns before any
            // modules are reloaded.
            final boolean success = this.mergeSettings(scanData);
            if (!success) {
                Logging.error("Settings scan failed. Reason merge failed.");
                ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.scanSettingsInvalid), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
                return;
            }
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Merge settings and restart app.");
            }
            if (this.newApiScan) {
                ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsMergeSuccessful), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
            }
        } else {
            this.replaceSettings(scanData);
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Settings scan successful. Replace settings and restart app.");
            }
            if (this.newApiScan) {
                ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettingsReplaceSuccessful), null, ToastWriter.DURATION_LONG, "renriraNativeMessage");
            }
        }

        this.newApiScan = false;

        try {
            // After settings change, the module list is read again from the global settings store
            // and reloaded. A missing list, or any exception during the reload, shows an
            // unexpected error and closes the app.
            final JsonData scannedModules = BaseApplication.getSettingsStore().obtainSettingsModules();
            if (scannedModules == null) {
                Logging.error("No modules defined.");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode38);
                return;
            }
            moduleManager.reloadModule(scannedModules, this.application, this.activity);
        } catch (final Exception e) {
            Logging.error("Could not initialize ModuleManager." + e.getMessage());
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode1);
        }
    }

}
