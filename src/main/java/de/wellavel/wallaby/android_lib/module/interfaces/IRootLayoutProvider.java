package de.wellavel.wallaby.android_lib.module.interfaces;

import android.widget.FrameLayout;

/**
 * Provides the {@link FrameLayout} used as root layout.
 */
public interface IRootLayoutProvider {

    /**
     * Implementations return the FrameLayout serving as root layout.
     */
    FrameLayout obtainRootLayout();

}
