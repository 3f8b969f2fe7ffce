/*
 * Shows an overlay when the connection drops or is declared failed, and hides it on reconnect or
 * when the app pauses. The overlay has a button that falls back to the local backend. It first
 * writes a start screen of "dashboard" through "renriraBackendParamWrite", then sends
 * "renriraSwitchToLocalBackend", which RenriraBackendSwitcher turns into a "newSettings" message.
 * The pause flag only blocks "disconnected". A "renriraConnectionFailed" still opens the overlay
 * while the app is paused.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;
import android.view.View;

import de.renrira.calfappgo.R;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutTrigger;

import java.util.Set;

public class RenriraLayoutTriggerCloudDisconnected extends LayoutTrigger {

    /**
     * Set on "applicationPause" and cleared on "applicationResume".
     */
    private boolean pause = false;

    public RenriraLayoutTriggerCloudDisconnected(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("connected");
        moduleMessageKeys.add("disconnected");
        moduleMessageKeys.add("renriraConnectionFailed");
        moduleMessageKeys.add("applicationPause");
        moduleMessageKeys.add("applicationResume");
        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        super.message(messagePath, data);

        if (messagePath.equals("connected")) {
            removeElement();
        } else if (!pause && messagePath.equals("disconnected")) {
            showElement();
            registerLocalBackendButton();
        } else if (messagePath.equals("renriraConnectionFailed")) {
            showElement();
            registerLocalBackendButton();
        } else if (messagePath.equals("applicationPause")) {
            // Resume only clears the flag; the overlay removed here comes back only when a new
            // disconnect or failure message arrives.
            removeElement();
            pause = true;
        } else if (messagePath.equals("applicationResume")) {
            pause = false;
        }
    }

    /**
     * Binds the fallback button on the UI thread once the overlay exists. If no overlay is current
     * when the runnable runs, it returns without binding anything.
     */
    private void registerLocalBackendButton() {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (currentOverlay == null) {
                    return;
                }
                final View button = currentOverlay.findViewById(R.id.button_switchToLocalBackend);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final JsonData data = new JsonData();
                        // The write carries no "callback", so RenriraBackendParamExchanger stores
                        // it without a reply. The switch is sent right after it.
                        data.writeValue("startScreen", "dashboard");
                        moduleManager.sendMessage("renriraBackendParamWrite", data);

                        moduleManager.sendMessage("renriraSwitchToLocalBackend");
                    }
                });
            }
        });
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return R.layout.cloud_disconnetced_overlay;
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.renrira_cloud_disconnected_overlay;
    }

}
