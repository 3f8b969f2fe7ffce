/*
 * Lets other modules change the activity's screen orientation by message. A requestOrientation
 * message carries a type of sensor, portrait or landscape, and that type maps to the matching
 * ActivityInfo constant, which is passed to setRequestedOrientation. Any other type leaves the
 * orientation as it is.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class RequestOrientation extends ActivityMessageModule {

    private static final String SENSOR = "sensor";

    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";

    private static final String TYPE = "type";

    public RequestOrientation(Activity activity, ModuleManager manager,
                              JsonData settings) {
        super(activity, manager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Adding the key lets the module manager deliver requestOrientation messages here, and the
        // superclass then adds its own keys to the same set.
        keys.add("requestOrientation");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        // The superclass sees every message first, before the orientation key is checked.
        super.message(key, payload);
        if (key.equals("requestOrientation")) {
            handleRequestOrientation(payload);
        }
    }

    private void handleRequestOrientation(JsonData jsonData) {
        String type = jsonData.obtainNonEmptyStringWithPath(TYPE);
        // The type checks are exact and case-sensitive, so "Portrait" matches no branch and the
        // request is ignored.
        if (type.equals(SENSOR)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (type.equals(PORTRAIT)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (type.equals(LANDSCAPE)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
