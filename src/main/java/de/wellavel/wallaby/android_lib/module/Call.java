/*
 * Places phone calls in two steps: a "call" message is stored and a "permissionRequestCall"
 * message is sent, and only when "permissionRequestCallGranted" arrives is the number from the
 * stored message dialled. The call is started on the UI thread with an ACTION_CALL intent, and
 * failures to start it are logged rather than thrown.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class Call extends MessageModule {
    private static final String TEL = "tel:";
    private static final String TEL_NR = "telNr";
    /**
     * Most recent "call" message; a second call before the grant replaces the first, and the
     * message stays stored after dialling.
     */
    private JsonData lastCallMessage;

    public Call(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("call");
        messageKeys.add("permissionRequestCallGranted");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("call")) {
            handleCall(msg);
        } else if (key.equals("permissionRequestCallGranted")) {
            handlePermissionCallGranted();
        }
    }

    private void handleCall(JsonData msg) {
        lastCallMessage = msg;
        // Dialling waits for the permission grant; this message starts that request.
        moduleManager.sendMessage("permissionRequestCall");
    }

    private void handlePermissionCallGranted() {
        if (lastCallMessage == null) {
            Logging.warn("Call permission granted without a call.");
            return;
        }
        String tel = lastCallMessage.obtainStringWithPath(TEL_NR);
        // A stored message without telNr is logged and nothing is dialled.
        if (tel == null) {
            Logging.missingParameter(TEL_NR);
        } else {
            handlePermissionCallGranted(tel);
        }
    }

    private void handlePermissionCallGranted(final String tel) {
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("Start call intent...");
                }

                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The number is appended to the tel: scheme, so "0301234" becomes the URI
                // tel:0301234.
                callIntent.setData(Uri.parse(TEL + tel));
                // Starting an activity from the application context rather than from an activity
                // requires a new task.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    application.startActivity(callIntent);
                } catch (Exception e) {
                    Logging.error("Could not start call intent. Message: " + e.getMessage());
                }

            }
        });
    }
}
