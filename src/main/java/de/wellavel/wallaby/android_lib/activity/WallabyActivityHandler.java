/*
 * Turns activity lifecycle events into named messages for the module system. BaseActivity calls
 * onCreate, which first checks that the application extends BaseApplication. It then initializes
 * the current ModuleManager with the configured modules, the application and the activity, and
 * announces the start. Pause, resume, destroy, back and configuration events go to the current
 * module manager only. Permission and activity results are packed into JsonData and broadcast to
 * every registered module manager.
 */
package de.wellavel.wallaby.android_lib.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyActivityHandler {
    private static final String NAME = "name";
    private static final String BACK = "back";
    private static final String REQUEST_CODE = "requestCode";
    private static final String RESULT_CODE = "resultCode";
    private static final String DATA = "data";
    protected BaseApplication baseApplication;
    /**
     * Set by onConfigurationChange and cleared by the next onResume, so configurationChanged is
     * sent once, after the activity resumes.
     */
    protected boolean isOnConfigurationChange;

    public WallabyActivityHandler() {
    }

    public void onCreate(Activity activity) {
        Application application = activity.getApplication();
        // Any other Application type stops here, which leaves baseApplication null and sends no
        // start messages.
        if (!BaseApplication.class.isAssignableFrom(application.getClass())) {
            Logging.error("No base application");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode6);
            return;
        }
        try {
            // A null module list is reported with its own error code before ModuleManager.init is
            // tried; an exception thrown during init is reported with errorCode1 instead.
            if(BaseApplication.getSettingsStore().obtainSettingsModules() == null) {
                Logging.error("No modules defined.");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode38);
                return;
            }
            BaseApplication.obtainModuleManager().init(BaseApplication.getSettingsStore().obtainSettingsModules(), application, activity);
        } catch (Exception e) {
            Logging.error("Could not initialize ModuleManager." + e.getMessage());
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode1);
            return;
        }
        if (application instanceof WallabyApplication) {
            ((WallabyApplication) application).loadActivityLayout(activity);
        }
        // This is assigned only after the module manager was initialized, so it stays null
        // whenever onCreate returned early.
        baseApplication = (BaseApplication) application;
        BaseApplication.obtainModuleManager().sendMessage("applicationStart");
        BaseApplication.obtainModuleManager().sendMessage("moduleWillReload");
    }

    public void onDestroy() {
        BaseApplication.obtainModuleManager().sendMessage("applicationDestroy");
    }

    public void onPause() {
        BaseApplication.obtainModuleManager().sendMessage("applicationPause");
    }

    public void onResume() {
        BaseApplication.obtainModuleManager().sendMessage("applicationResume");
        // applicationResume is always sent first; the deferred configurationChanged message
        // follows only if a configuration change was flagged since the last resume.
        if (isOnConfigurationChange) {
            isOnConfigurationChange = false;
            BaseApplication.obtainModuleManager().sendMessage("configurationChanged");
        }
    }

    public void onBackPressed() {
        BaseApplication.obtainModuleManager().sendMessage("backPressed");
        // After the plain backPressed message, a second message named action carries the same
        // event with name set to back.
        JsonData actionMessage = new JsonData();
        actionMessage.writeValue(NAME, BACK);
        BaseApplication.obtainModuleManager().sendMessage("action", actionMessage);
    }

    public void onConfigurationChange() {
        isOnConfigurationChange = true;
        BaseApplication.obtainModuleManager().sendMessage("configurationChange");
        BaseApplication.obtainModuleManager().sendMessage("prepareReconfigureScreen");
    }

    public void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        JsonData permissionMessage = new JsonData();
        permissionMessage.writeValue(REQUEST_CODE, requestCode);
        // Assumes grantResults has at least as many entries as permissions. Each permission name
        // becomes a key holding a boolean: request code 7 with CAMERA granted gives requestCode 7
        // and android.permission.CAMERA true.
        for(int i=0; i < permissions.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionMessage.writeValue(permissions[i], true);
            } else {
                permissionMessage.writeValue(permissions[i], false);
            }
        }
        BaseApplication.broadcastToAllModuleManager("permissionRequestResult", permissionMessage);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        JsonData result = new JsonData();
        result.writeValue(REQUEST_CODE, requestCode);
        result.writeValue(RESULT_CODE, resultCode);
        // data can be null when the started activity set no result Intent.
        result.writeCustomObject(DATA, data);
        BaseApplication.broadcastToAllModuleManager("activityResult", result);
    }
}
