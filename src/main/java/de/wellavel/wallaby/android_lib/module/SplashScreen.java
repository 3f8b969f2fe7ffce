/*
 * The layoutIsShown work happens at most once per instance because of layoutShown, while every
 * applicationStart writes the version text again. View lookups run inside UI-thread tasks and do
 * nothing when the activity lacks the expected view.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

/**
 * <h1>SplashScreen module</h1>
 * <p>Shows the app version on start and the app background once the layout is shown.</p>
 */
public class SplashScreen extends ActivityMessageModule {

    /**
     * Set just before handleApplicationStart is called and cleared inside it, so the method does
     * nothing when reached any other way.
     */
    private boolean updateVersion = false;
    /**
     * Never reset, so only the first layoutIsShown makes the background visible.
     */
    private boolean layoutShown = false;

    public SplashScreen(Activity activity, ModuleManager moduleManager,
                        JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("applicationStart");
        keys.add("layoutIsShown");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("applicationStart")) {
            this.updateVersion = true;
            handleApplicationStart();
        } else if (key.equals("layoutIsShown")) {
            handleLayoutIsShown();
        }
    }

    private void handleLayoutIsShown() {
        if (layoutShown) {
            return;
        }
        layoutShown = true;
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up when the posted task runs, not when the message arrives.
                View appBackground = activity.findViewById(R.id.appBackground);
                if (appBackground == null) {
                    return;
                }
                appBackground.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleApplicationStart() {
        if (!this.updateVersion) {
            return;
        }
        this.updateVersion = false;

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                View appVersion = activity.findViewById(R.id.appVersion);
                // instanceof also rejects null, so a missing appVersion view, or one that is not a
                // TextView, is skipped.
                if (!(appVersion instanceof TextView)) {
                    return;
                }
                TextView appVersionText = (TextView) appVersion;
                appVersionText.setText(obtainVersionName());
            }
        });
    }

    private String obtainVersionName() {
        try {
            return application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name leaves the version view blank instead of failing.
            return "";
        }
    }

    private int obtainVersionCode() {
        try {
            return application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        // Falls back to 1 when the package info cannot be read.
        return 1;
    }

}
