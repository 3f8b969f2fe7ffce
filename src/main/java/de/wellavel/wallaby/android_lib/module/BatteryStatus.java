/*
 * Reports battery level and charging state as "batteryStatus" messages while the application is in
 * the foreground. On "applicationResume" it registers a receiver for battery-change broadcasts and
 * reports the current state right away; on "applicationPause" it unregisters it, so updates stop
 * in the background.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class BatteryStatus extends MessageModule {
    /**
     * Receives each battery-change broadcast while registered and forwards it to
     * updateBatteryStatus.
     */
    BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryStatus(intent);
        }
    };

    public BatteryStatus(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("applicationPause")) {
            try {
                application.unregisterReceiver(chargingReceiver);
            } catch (IllegalArgumentException e) {
                // thrown if the receiver is not registered
            }
        } else if (key.equals("applicationResume")) {
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            BaseApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Battery-change broadcasts are sticky, so registerReceiver returns the latest
                    // one at once and a status is sent without waiting for the next change.
                    Intent intent = application.registerReceiver(chargingReceiver, intentFilter);
                    updateBatteryStatus(intent);
                }
            });
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("applicationResume");
        messageKeys.add("applicationPause");
        return super.messageKeys(messageKeys);
    }

    private void updateBatteryStatus(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to a rounded percentage: level 3 with scale 4 gives 75, level 45
        // with scale 100 gives 45.
        float percent = Math.round((level / (float) scale) * 100);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery is reported as charging too.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        moduleManager.sendMessage("batteryStatus", createMessage(charging, percent));
    }

    private JsonData createMessage(boolean charging, float percent) {
        JsonData result = new JsonData();
        result.writeValue("charging", charging);
        result.writeValue("percent", percent);
        return result;
    }
}
