/*
 * Turns connection changes into requests to hide or show the settings scan: connected sends
 * settingsScanHide and disconnected sends settingsScanShow. Connection messages are ignored while
 * the application is paused, that is, between applicationPause and applicationResume.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class ScanSettingsOnDisconnect extends MessageModule {

    /**
     * Starts false, so connection messages that arrive before any pause are handled. Pause and
     * resume messages are processed whatever this flag holds.
     */
    private boolean applicationPaused = false;

    public ScanSettingsOnDisconnect(Application application,
                                    ModuleManager moduleManager, JsonData settings) {
        super(application, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("connected");
        keys.add("disconnected");
        keys.add("applicationPause");
        keys.add("applicationResume");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        // A connection change during a pause is not stored, so after resume the scan visibility
        // stays as it was until the next connected or disconnected message.
        if (!applicationPaused && key.equals("connected")) {
            handleConnected();
        } else if (!applicationPaused && key.equals("disconnected")) {
            handleDisconnected();
        } else if (key.equals("applicationPause")) {
            handleApplicationPause();
        } else if (key.equals("applicationResume")) {
            handleApplicationResume();
        }
    }

    private void handleConnected() {
        moduleManager.sendMessage("settingsScanHide");
    }

    private void handleDisconnected() {
        moduleManager.sendMessage("settingsScanShow");
    }

    private void handleApplicationPause() {
        applicationPaused = true;
    }

    private void handleApplicationResume() {
        applicationPaused = false;
    }

}
