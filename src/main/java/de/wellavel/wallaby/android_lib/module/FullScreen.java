/*
 * Keeps the activity in sticky immersive mode with status and navigation bars hidden. It
 * re-applies this on connection, start, resume and keyboard-hide messages, and whenever the system
 * shows the bars again.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.View;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class FullScreen extends ActivityMessageModule {

    public FullScreen(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
    }

    @Override
    public Set<String> messageKeys(Set<String> messages) {
        messages.add("connected");
        messages.add("applicationStart");
        messages.add("applicationResume");
        messages.add("keyboardDidHide");

        return super.messageKeys(messages);
    }

    @Override
    public void message(String key, JsonData dataStore) {
        handleHideNavbar();
    }

    private void handleHideNavbar() {
        // Setting the listener on each message replaces the previous one, so listeners do not pile
        // up. It re-hides the bars when the FULLSCREEN bit is cleared, e.g. after the user swipes
        // them in.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            hideNavbar();
                        }
                    }
                });

        hideNavbar();
    }

    private void hideNavbar() {
        // The LAYOUT_ flags lay content out as if the bars were hidden, so it does not jump when
        // they appear. IMMERSIVE_STICKY lets swiped-in bars hide again on their own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
