/*
 * Emits a "tick" message carrying the current time in milliseconds whenever the system's
 * minute-tick broadcast arrives, but only between "applicationResume" and "applicationPause",
 * while the receiver is registered. The timestamp is taken when the broadcast is received, and the
 * message itself is sent on the UI thread.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class Clock extends MessageModule {
    private BroadcastReceiver tickReceiver;

    public Clock(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);

        tickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JsonData dict = new JsonData();
                // System time at receipt, not at delivery on the UI thread, so a delayed post
                // still reports when the tick came in.
                dict.writeValue("timemillis", System.currentTimeMillis());

                BaseApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleManager.sendMessage("tick", dict);
                    }
                });
            }
        };
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("applicationResume")) {
            // Time-tick broadcasts reach only receivers registered in code, so registration is
            // tied to resume and pause here.
            application.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } else if (key.equals("applicationPause")) {
            try {
                application.unregisterReceiver(tickReceiver);
            } catch (IllegalArgumentException e) {
                // No resume registered the receiver.
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("applicationResume");
        messageKeys.add("applicationPause");
        return super.messageKeys(messageKeys);
    }
}
