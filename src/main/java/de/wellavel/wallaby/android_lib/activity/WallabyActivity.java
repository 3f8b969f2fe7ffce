/*
 * Sends back presses to the modules; the default finish behaviour never runs.
 */
package de.wellavel.wallaby.android_lib.activity;

public class WallabyActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        activityHandler.onBackPressed();
    }
}
