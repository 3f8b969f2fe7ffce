/*
 * Adds app behaviour to the library WebSocket module: each time the connection comes up it sends a
 * "helo" greeting with the current API key, it derives the web front end's URL from the socket
 * address, and it turns local "NEW_MESSAGE" broadcasts into system notifications. load creates the
 * notification channel before registering the receiver that posts to it, and unload unregisters
 * that receiver.
 */
package de.renrira.calfappgo.module;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renrira.calfappgo.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.WebSocket;

import java.util.Set;

public class RenriraWebSocket extends WebSocket {

    public static final String CHANNEL_ID = "Notifications";
    private static final String TEMPLATES = "templates";
    private static final String EN = "en";

    private BroadcastReceiver receiver = null;
    /**
     * Id for the next notification; it grows by one after each post, so a new message adds a
     * notification instead of replacing the previous one. It starts at 0 for each new instance.
     */
    private int mNotificationID = 0;

    private String apiKey;

    public RenriraWebSocket(Application application, ModuleManager moduleManager, JsonData jsonData) throws MessageModule.InvalidModuleSettingsException {
        super(application, moduleManager, jsonData);
        // The stored key; renriraApiKeyUpdate replaces it for the greetings that follow.
        apiKey = BaseApplication.getFileHandler().readContent("apiKey", FileHandler.PRIVATES);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("renriraApiKeyUpdate");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        super.message(key, payload);
        if (key.equals("renriraApiKeyUpdate")) {
            // The new key is used from the next connection onward; the current connection is not
            // greeted again.
            apiKey = payload.obtainStringWithPath("apiKey");
        }
    }

    @Override
    protected void handleConnected() {
        JsonData addScan = new JsonData();
        addScan.writeValue("code", "helo");
        addScan.writeValue("apiKey", apiKey);
        // The settings updater may be absent, in which case the greeting goes out without a path.
        IMessageModule module = BaseApplication.obtainModuleManager().obtainMessageModule(RenriraSettingsUpdater.class);
        if (module != null) {
            RenriraSettingsUpdater settingsUpdater = (RenriraSettingsUpdater) module;
            // The just-paired flag is cleared right after use, so only the first greeting after
            // pairing asks for the "dashboard" path; later reconnects do not.
            if (settingsUpdater.obtainJustPaired()) {
                addScan.writeValue("_path", "dashboard");
               settingsUpdater.resetJustPaired();
            }
        }
        sendMessage("scan", addScanStandardArguments(addScan));
    }

    @Override
    public String obtainFrontendPath() {
        StringBuffer sb = new StringBuffer();
        String path = obtainCurrentConnectionAddress();
        // "ws://host/..." splits into "ws:", "", "host", ...
        String[] parts = path.split("/");
        if (parts[0].toLowerCase().equals("ws:")) {
            sb.append("http://");
        } else {
            sb.append("https://");
        }

        sb.append(parts[2]);
        sb.append("/");
        sb.append("?embedded=android");

        return sb.toString();
    }

    @Override
    public void load() {
        super.load();
        createNotificationChannel();
        initBroadcastReceiver();
    }

    @Override
    public void unload() {
        super.unload();
        // receiver is null only when load never ran, so an unload without a load skips
        // unregistering.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        }
    }

    private void initBroadcastReceiver() {
       IntentFilter filter = new IntentFilter("de.renrira.android.NEW_MESSAGE");
       receiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
              // Each intent's "message" extra becomes the notification text, under the app name as
              // title, posted to CHANNEL_ID.
              NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(application.getString(R.string.app_name))
                        .setContentText(intent.getStringExtra("message"))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
              NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
              // notificationId is a unique int for each notification that you must define
              notificationManager.notify(mNotificationID, builder.build());
              mNotificationID=mNotificationID+1;
           }
       };
       // LocalBroadcastManager delivers only intents sent within this app's process.
       LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = application.getString(R.string.channel_name);
            String description = application.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the CHANNEL_ID used by the receiver's builder, since on API 26 and
            // later a notification is shown only on an existing channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
