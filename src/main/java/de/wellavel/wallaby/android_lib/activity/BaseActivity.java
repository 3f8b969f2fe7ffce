/*
 * Forwards the Android activity lifecycle, configuration changes, activity results and permission
 * results to a WallabyActivityHandler that each activity creates for itself. It also sets up a
 * Calligraphy font interceptor through ViewPump. attachBaseContext wraps the context in
 * ViewPumpContextWrapper before onCreate runs. onCreate then starts the handler and configures
 * ViewPump to read fonts from the R.attr.fontPath attribute.
 */
package de.wellavel.wallaby.android_lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import de.wellavel.wallaby.android_lib.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BaseActivity extends Activity {
    protected WallabyActivityHandler activityHandler;
    private int orientation;
    private int screenWidth;
    private int screenHeight;

    public BaseActivity() {
        // The handler is created in the constructor so it exists before any lifecycle callback
        // forwards to it.
        activityHandler = new WallabyActivityHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHandler.onCreate(this);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHandler.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHandler.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityHandler.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The three stored values start at zero and change only inside this block, so the first
        // event is forwarded unless its values are zero as well. After that, an event reaches the
        // handler only when the orientation, dp width or dp height differs, such as a width change
        // from 1080 dp to 600 dp.
        if (orientation != newConfig.orientation || screenWidth != newConfig.screenWidthDp || screenHeight != newConfig.screenHeightDp) {
            activityHandler.onConfigurationChange();
            orientation = newConfig.orientation;
            screenWidth = newConfig.screenWidthDp;
            screenHeight = newConfig.screenHeightDp;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityHandler.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler broadcasts permission results to every registered module manager, not just
        // the current one.
        activityHandler.requestPermissionResult(requestCode, permissions, grantResults);
    }
}
