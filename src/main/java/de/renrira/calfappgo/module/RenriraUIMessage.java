/*
 * Limits the library UIMessage to three keys. Pause and resume set and clear the inherited
 * applicationPaused flag, and "renriraNativeMessage" payloads go to the inherited handleMessage.
 * RenriraSettingsUpdater sends its toasts under that key.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.UIMessage;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * Queues toasts sent as "renriraNativeMessage" and drops them while the application is paused.
 */
public class RenriraUIMessage extends UIMessage {

    public RenriraUIMessage(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        if (messagePath.equals("applicationResume")) {
            applicationPaused = false;
        } else if (messagePath.equals("applicationPause")) {
            applicationPaused = true;
        } else if (!applicationPaused && messagePath.equals("renriraNativeMessage")) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Add toast to queue...");
            }
            this.handleMessage(data);
        }
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("applicationPause");
        moduleMessageKeys.add("applicationResume");
        moduleMessageKeys.add("renriraNativeMessage");
        return moduleMessageKeys;
    }

}
