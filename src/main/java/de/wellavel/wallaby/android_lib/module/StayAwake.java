/*
 * On applicationStart, adds FLAG_KEEP_SCREEN_ON to the activity's window so the display stays on
 * while that window is visible. Nothing here clears the flag again.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.WindowManager;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

/**
 * <h1>Keep screen on</h1>
 */
public class StayAwake extends ActivityMessageModule {

    public StayAwake(Activity activity, ModuleManager moduleManager,
                     JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("applicationStart");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("applicationStart")) {
            handleApplicationStart();
        }
    }

    private void handleApplicationStart() {
        // The flag belongs to this activity's window only, so other activities do not inherit it.
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
