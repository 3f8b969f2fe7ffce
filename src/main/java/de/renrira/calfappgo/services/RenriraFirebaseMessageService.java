package de.renrira.calfappgo.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import de.wellavel.wallaby.android_lib.services.WallabyFirebaseMessageService;

/**
 * Hands the text of each received message to the app as a NEW_MESSAGE broadcast, which
 * RenriraWebSocket shows as a notification. The text is the notification's body, else the data
 * entry "message".
 */
public class RenriraFirebaseMessageService extends WallabyFirebaseMessageService {

    @Override
    protected void sendNotification(RemoteMessage remoteMessage) {
        String text = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message");
        Intent intent = new Intent("de.renrira.android.NEW_MESSAGE");
        intent.putExtra("message", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
