/*
 * Application subclass that installs a ModuleManager during startup and loads each activity's
 * layout by its class name through Resources.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // The manager is set before the base class's onCreate runs.
        setModuleManager(new ModuleManager());
        super.onCreate();
    }


    /**
     * Initialize the view ui of this activity by ones id.
     */
    public void loadActivityLayout(Activity activity) {
        int layoutId= Resources.obtainActivityContainerLayoutId(activity);
        // A 0 id means no overwrite or default layout named after the activity exists, so the app
        // is closed instead of calling setContentView with that id.
        if (layoutId == 0) {
            Logging.error("Could not find layout file for current activity.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode31);
            return;
        }
        activity.setContentView(layoutId);
    }
}
