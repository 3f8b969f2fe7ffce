/*
 * Base for token refreshes: each new Firebase registration token is logged at debug level and then
 * handed to the subclass's sendRegistrationToServer.
 */
package de.wellavel.wallaby.android_lib.services;

import com.google.firebase.messaging.FirebaseMessagingService;

import de.wellavel.wallaby.android_lib.utils.Logging;

public abstract class WallabyFirebaseMessagingService extends FirebaseMessagingService {

    protected abstract void sendRegistrationToServer(String token);

    @Override
    public void onNewToken(String token) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Firebase token changed to:" + token);
        }
        sendRegistrationToServer(token);
    }
}
