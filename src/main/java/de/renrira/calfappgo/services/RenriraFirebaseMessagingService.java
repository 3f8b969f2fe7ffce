package de.renrira.calfappgo.services;

import de.wellavel.wallaby.android_lib.services.WallabyFirebaseMessagingService;

/**
 * Empty class, reserved to handle service extension.
 */
public class RenriraFirebaseMessagingService extends WallabyFirebaseMessagingService {
    /**
     * Empty override that does not call the superclass, so the token is not passed anywhere.
     */
    @Override
    protected void sendRegistrationToServer(String token) {
    }
}
