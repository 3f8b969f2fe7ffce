/*
 * Screen lifecycle callbacks that IWallabyViewHandler.Utils forwards to registered cached views.
 */
package de.wellavel.wallaby.android_lib.utils;

public interface ICachedView {
    void onScreenWillShow();

    void onScreenShow();

    void onScreenChange();

    void onScreenChanged();

    void onScreenDestroyed();
}
