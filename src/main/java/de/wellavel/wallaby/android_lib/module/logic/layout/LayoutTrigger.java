/*
 * Shows and removes an overlay view inside a container that is found in the activity by the id
 * string from its configuration. showElement inflates the overlay on the UI thread unless one is
 * already there, and makes it swallow touches. removeElement takes it out again, and unload does
 * the same. Before each action the container is looked up again and an existing overlay is
 * searched by obtainRootLayoutId, so a second copy is not added.
 */
package de.wellavel.wallaby.android_lib.module.logic.layout;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

public abstract class LayoutTrigger extends ActivityMessageModule {

    /**
     * These keys are read from the module data by path; without a containerId every action logs
     * and stops, and without a layoutId the subclass default layout is used.
     */
    private static final String CONTAINER_ID = "containerId";
    private static final String LAYOUT_ID = "layoutId";

    private ViewGroup container;

    protected View currentOverlay;

    private final String containerIdString;

    private final String layoutIdString;

    public LayoutTrigger(Activity activity, ModuleManager moduleManager, JsonData data) {
        super(activity, moduleManager, data);
        containerIdString = data.obtainStringWithPath(CONTAINER_ID);
        layoutIdString = data.obtainStringWithPath(LAYOUT_ID);
    }

    @Override
    public void unload() {
        // The lookups run here as well, so an overlay that is in the container but not cached can
        // be found; removeElement is posted only when one exists.
        loadContainer();
        loadCurrentOverlay();
        if (currentOverlay != null) {
            removeElement();
        }
    }

    /**
     * The container is resolved again on each call; on failure this logs and returns without
     * clearing a container found earlier.
     */
    private void loadContainer() {
        if (containerIdString == null) {
            Logging.missingParameter(CONTAINER_ID);
            return;
        }
        View nativeContainer = Resources.obtainViewByIdString(activity, containerIdString);
        if (nativeContainer == null) {
            Logging.error("Could not get container with id: " + containerIdString);
            return;
        }
        if (!ViewGroup.class.isAssignableFrom(nativeContainer.getClass())) {
            Logging.error("Container must be assignable from ViewGroup.");
            return;
        }
        container = (ViewGroup) nativeContainer;
    }

    /**
     * A cached overlay is kept; otherwise the container is searched by obtainRootLayoutId, so an
     * uncached overlay is found only if its root carries that id.
     */
    private void loadCurrentOverlay() {
        if (container == null) return;

        if (currentOverlay != null) return;

        currentOverlay = container.findViewById(this.obtainRootLayoutId());
    }

    protected void showElement() {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (Logging.hasDebugLogLevel())
                    Logging.debug("Show overlay...");
                loadContainer();
                loadCurrentOverlay();
                if (container == null) {
                    Logging.failed();
                    return;
                }

                if (currentOverlay != null) {
                    if (Logging.hasDebugLogLevel())
                        Logging.debug("Layout already shown.");
                    return;
                }

                int layoutId;
                if (layoutIdString == null) {
                    if (Logging.hasDebugLogLevel())
                        Logging.debug("Use default layout.");
                    layoutId = obtainDefaultLayoutXMLId();

                } else {
                    layoutId = Resources.obtainOverwritableLayoutId(layoutIdString);
                }
                // default layout not available
                if (layoutIdString == null && layoutId == 0) {
                    Logging.error("Could not get layout.");
                    return;
                }
                // layoutIdString != null... => wants layout with specific id
                if (layoutId == 0) {
                    Logging.error("Could not get layout with id: " + layoutIdString);
                    return;
                }

                // The overlay is inflated with the container as parent, for its layout params, but
                // not attached; it is added explicitly once its touch listener is set.
                currentOverlay = LayoutInflater.from(activity).inflate(layoutId, container, false);
                currentOverlay.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // consume all touches so they don't reach the views below
                        return true;
                    }
                });
                container.addView(currentOverlay);
            }
        });
    }

    protected void removeElement() {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (Logging.hasDebugLogLevel())
                    Logging.debug("Remove overlay...");
                loadContainer();
                loadCurrentOverlay();
                if (container == null) {
                    Logging.failed();
                    return;
                }

                // Having nothing to remove is not an error, and clearing currentOverlay lets the
                // next showElement inflate a fresh overlay.
                if (currentOverlay == null) return;
                container.removeView(currentOverlay);
                currentOverlay = null;
            }
        });
    }

    /**
     * This layout is used when no layoutId is configured; returning 0 makes showElement log and
     * stop.
     */
    protected abstract int obtainDefaultLayoutXMLId();

    /**
     * This is the view id searched in the container to detect an overlay that is already shown.
     */
    protected abstract int obtainRootLayoutId();

}
