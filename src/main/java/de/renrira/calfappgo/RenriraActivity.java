/*
 * Forwards the activity's lifecycle callbacks, activity results, permission results and back
 * presses to one WallabyActivityHandler, passing the activity itself in onCreate. Configuration
 * changes reach the handler only when orientation or screen size in dp differs from the last
 * recorded values.
 */
package de.renrira.calfappgo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import de.wellavel.wallaby.android_lib.activity.WallabyActivityHandler;

public class RenriraActivity extends Activity {
    /**
     * Created with the activity and used by every callback; protected, so subclasses can reach it.
     */
    protected WallabyActivityHandler activityHandler = new WallabyActivityHandler();
    /**
     * Last orientation and dp size passed on; they start at 0, so the first change with any
     * nonzero value is forwarded.
     */
    private int orientation;
    private int screenHeight;
    private int screenWidth;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activityHandler.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityHandler.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityHandler.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.activityHandler.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Notify the handler only when orientation or screen size actually changed
        if (this.orientation != configuration.orientation || this.screenWidth != configuration.screenWidthDp || this.screenHeight != configuration.screenHeightDp) {
            this.activityHandler.onConfigurationChange();
            // Recorded after the handler call, so a repeat of the same configuration is ignored
            // next time.
            this.orientation = configuration.orientation;
            this.screenWidth = configuration.screenWidthDp;
            this.screenHeight = configuration.screenHeightDp;
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.activityHandler.activityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.activityHandler.requestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the platform's default back action does not run here; the
        // handler gets the event alone.
        this.activityHandler.onBackPressed();
    }
}
