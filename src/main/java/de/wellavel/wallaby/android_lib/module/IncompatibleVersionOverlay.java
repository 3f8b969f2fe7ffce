/*
 * Covers the activity with a blocking overlay when an "incompatibleVersion" message arrives. It
 * inflates a layout looked up by name with a library default layout as fallback argument, and adds
 * it on top of the root FrameLayout supplied by another module.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IRootLayoutProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class IncompatibleVersionOverlay extends ActivityMessageModule {

    private static final String INCOMPATIBLE_VERSION = "incompatibleversion";

    public IncompatibleVersionOverlay(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
    }

    @Override
    public Set<String> messageKeys(Set<String> messages) {
        messages.add("incompatibleVersion");

        return super.messageKeys(messages);
    }

    @Override
    public void message(String key, JsonData data) {
        if (key.equals("incompatibleVersion")) {
            handleIncompatibleVersion();
        }
    }

    private void handleIncompatibleVersion() {
        // Android views may only be changed on the UI thread, so every lookup and view change runs
        // inside the posted Runnable.
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // If no module provides the root layout, or it returns none, the failure is logged
                // and no overlay is shown.
                IRootLayoutProvider rootLayoutProvider = (IRootLayoutProvider) moduleManager.obtainMessageModule(IRootLayoutProvider.class);
                if (rootLayoutProvider == null) {
                    Logging.failed();
                    return;
                }
                FrameLayout rootLayout = rootLayoutProvider.obtainRootLayout();
                if (rootLayout == null) {
                    Logging.failed();
                    return;
                }

                int layoutId = Resources.obtainOverwritableLayoutId(INCOMPATIBLE_VERSION, R.layout.__default__incompatibleversion);

                // Inflated without a parent, so the layout's own root size params are dropped.
                // FrameLayout.addView then gives it MATCH_PARENT in both directions, covering the
                // whole root.
                View overlay = LayoutInflater.from(activity).inflate(layoutId, null);
                // Consume all touches so the content below the overlay stays unreachable
                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // Added as the last child, it is drawn above all earlier content. Each further
                // message adds another overlay.
                rootLayout.addView(overlay);
            }
        });
    }
}
