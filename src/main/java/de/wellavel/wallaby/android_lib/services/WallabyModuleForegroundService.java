/*
 * Runs a foreground service that builds a module runtime from a JSON string passed as the
 * "modules" extra. It creates a ModuleManager, registers it with BaseApplication, initialises it
 * and sends it the start and resume messages. onCreate first makes sure a low-importance
 * notification channel exists on API 26 and later, then puts the service in the foreground with a
 * persistent notification. onStartCommand configures the modules, and onDestroy removes the
 * notification. Returning START_STICKY lets the system recreate the service after it is killed;
 * such a restart arrives with a null intent, so the new instance runs without modules.
 */
package de.wellavel.wallaby.android_lib.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import org.json.JSONException;

public class WallabyModuleForegroundService extends Service {
    /**
     * Set anew on every start command that carries a modules extra, so a repeated start builds and
     * registers another manager.
     */
    private ModuleManager moduleManager;
    /**
     * Identifies the foreground notification; stopForeground(true) in onDestroy removes this same
     * notification.
     */
    private static final int NOTIFICATION_ID = 112321;
    private static final String CHANNEL_ID = "ScreenShot";

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String modulesString;

        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();

        // a sticky restart delivers a null intent
        modulesString = intent != null ? intent.getStringExtra("modules") : null;
        // With no extra or a null intent, no modules are set up and the service just keeps
        // running.
        if (modulesString != null) {
            try {
                JsonData modules = new JsonData(modulesString);
                moduleManager = new ModuleManager();
                BaseApplication.registerModuleManager(moduleManager);
                moduleManager.init(modules, getApplication(), null);
                // Sent only after init, in start-then-resume order.
                moduleManager.sendMessage("applicationStart");
                moduleManager.sendMessage("applicationResume");
            } catch (JSONException ex) {
                // Malformed JSON is only logged; the service stays in the foreground without
                // modules.
                Logging.warn("Invalid json.");
            }
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // The notification's channel has to exist on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    Resources.obtainStringResource(R.string.service_screenshot_notification_title), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Create persistent notification
        // Place this service into the foreground
        Intent notificationIntent = new Intent(this, Activity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // PRIORITY_LOW matches the channel's IMPORTANCE_LOW for devices below API 26, where
        // notification priority takes the place of channel importance.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.wellavel_x)
                .setContentTitle(Resources.obtainStringResource(R.string.service_screenshot_notification_title))
                .setContentText(Resources.obtainStringResource(R.string.service_screenshot_notification_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // Called in onCreate, so the service is in the foreground before any start command is
        // handled.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        // Cancel persistent notification

        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
        stopForeground(true);
    }

}
