/*
 * Base for received push messages: it logs each message's sender, data payload and, when present,
 * notification body at debug level. It then hands the message to the subclass's sendNotification,
 * which decides what to show.
 */
package de.wellavel.wallaby.android_lib.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.wellavel.wallaby.android_lib.utils.Logging;

public abstract class WallabyFirebaseMessageService extends FirebaseMessagingService {

    protected abstract void sendNotification(RemoteMessage remoteMessage);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The check keeps these strings from being built when debug logging is off.
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Got message from: " + remoteMessage.getFrom());
            Logging.debug("Payload: " + remoteMessage.getData());
            // data-only messages carry no notification part
            if (remoteMessage.getNotification() != null) {
                Logging.debug("Notification: " + remoteMessage.getNotification().getBody());
            }
        }
        sendNotification(remoteMessage);
    }
}
