/*
 * Callback reporting whether a send succeeded, or that the message was invalid.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend;

public interface ISentConfirmationReceiver {

    void sent(boolean sentSuccessfully);

    void error();
}
