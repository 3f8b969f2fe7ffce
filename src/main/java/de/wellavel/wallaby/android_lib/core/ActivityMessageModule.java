/*
 * Base class for message modules that also need the hosting Activity; it passes the activity's
 * Application to MessageModule and keeps the activity for subclasses.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.json.JsonData;

public abstract class ActivityMessageModule extends MessageModule {
    protected Activity activity;

    public ActivityMessageModule(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity.getApplication(), moduleManager, config);
        this.activity = activity;
    }
}
