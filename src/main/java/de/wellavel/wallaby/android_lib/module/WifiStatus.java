/*
 * Reports the device's Wi-Fi state to the rest of the app once the Wi-Fi permission is confirmed.
 * On applicationStart it asks for the permission, tagging the request with a per-instance code,
 * and only a grant carrying that same code starts a timer. Each timer run reads the Wi-Fi and
 * connectivity services and sends a wlanStatus message. The timer is replaced on a repeated grant
 * and cancelled on applicationDestroy.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.SimpleTimer;

import java.util.Set;
import java.util.UUID;

/**
 * Shows if opened app has active wifi connection or not.
 * The information is sent to the opened app via send message.
 * Requires permission: ACCESS_WIFI_STATE
 */
public class WifiStatus extends MessageModule {

    /**
     * Random per instance, so grant replies meant for other requesters carry a different code and
     * are ignored.
     */
    private final String callerRequestCode = UUID.randomUUID().toString();

    /**
     * Holds the one running timer, or null when none is scheduled.
     */
    SimpleTimer cancelableTimer;

    public WifiStatus(Application application, ModuleManager moduleManager, JsonData config) {
        super(application, moduleManager, config);
    }

    @Override
    public void message(String name, JsonData payload) {

        if (name.equals("applicationStart")) {

            JsonData data = new JsonData();
            data.writeValue("callerRequestCode", callerRequestCode);
            moduleManager.sendMessage("permissionRequestWifiState", data);

        } else if (name.equals("permissionRequestWifiStateGranted")) {

            // A payload without the code yields a value that cannot equal the UUID string, so the
            // check below returns.
            final String callerRequestCodeString = payload.obtainStringWithPath("callerRequestCode");

            if (!this.callerRequestCode.equals(callerRequestCodeString)) {
                return;
            }

            handleWifiUpdateStatus();

        } else if (name.equals("permissionRequestWifiStateDenied")) {

            Logging.error("Wifi access denied");

        } else if (name.equals("applicationDestroy")) {

            if (cancelableTimer != null) {
                cancelableTimer.cancel();
            }
            cancelableTimer = null;

        }
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Only these four names reach message(); any other name is never routed here.
        keys.add("applicationDestroy");
        keys.add("applicationStart");
        keys.add("permissionRequestWifiStateGranted");
        keys.add("permissionRequestWifiStateDenied");
        return super.messageKeys(keys);
    }

    private void handleWifiUpdateStatus() {

        // Cancelling first keeps a second grant from leaving two timers sending status at once.
        if (cancelableTimer != null) {
            cancelableTimer.cancel();
            cancelableTimer = null;
        }

        cancelableTimer = new SimpleTimer();
        // The runnable is scheduled with the arguments 10 and 11000, and each run sends a fresh
        // status reading.
        cancelableTimer.schedule(new Runnable() {
            @Override
            public void run() {
                updateWifiStatus();
            }
        }, 10, 11000);
    }

    private void updateWifiStatus() {

        Object object = application.getSystemService(Context.WIFI_SERVICE);

        // Also true when the service is null, so a missing service closes the app instead of
        // failing on the cast.
        if (object instanceof WifiManager == false) {
            Logging.error("Unexpected object for service: 'WifiService'");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode47);
            return;
        }

        // activated if wifi is on
        // connected is false if wifi is on but not connected
        // connected is false if activated false

        WifiManager wifiManager = (WifiManager) object;
        ConnectivityManager connManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Three outcomes: Wi-Fi off sends (false, false, 0), on but not connected sends (true,
        // false, 0), and connected sends (true, true, level).
        if (wifiManager.isWifiEnabled()) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (!wifiNetworkInfo.isConnected()) {
                sendMessageStatusMessage(true, false, 0);
            } else {
                // calculateSignalLevel maps the RSSI onto 100 levels, so the strength sent is
                // between 0 and 99.
                int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
                sendMessageStatusMessage(true, true, strength);
            }

        } else {
            sendMessageStatusMessage(false, false, 0);
        }

    }

    private void sendMessageStatusMessage(boolean activated, boolean connected, int signalStrength) {
        JsonData statusData = new JsonData();
        statusData.writeValue("activated", activated);
        statusData.writeValue("connected", connected);
        statusData.writeValue("signalStrength", signalStrength);
        moduleManager.sendMessage("wlanStatus", statusData);
    }

}
