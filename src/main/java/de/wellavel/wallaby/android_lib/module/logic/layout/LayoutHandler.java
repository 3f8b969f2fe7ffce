/*
 * Swaps full-screen layouts inside one FrameLayout. handleLoadView builds the next view container
 * from a native layout resource or a web fallback, adds it to the frame and prepares its
 * animation. updateViews fills that container with data and calls layoutReady on it.
 * handleLayoutReady then makes it current and either swaps at once or starts the enter and exit
 * animations. Two fields track the shown container and the one being prepared, and lifecycle
 * callbacks are posted to the UI thread.
 */
package de.wellavel.wallaby.android_lib.module.logic.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.IViewContainer;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.ViewContainer;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.ViewContainerAnimator;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.WebViewContainer;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyWebFallback;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class LayoutHandler {

    private FrameLayout container;

    private IViewContainer currentViewContainer;
    /**
     * Set by handleLoadView and reset to null by handleLayoutReady; while it is set, updateViews
     * targets it instead of the current container.
     */
    private IViewContainer nextViewContainer;

    /**
     * When set, a layout name with no native resource is shown in a WebViewContainer of this class
     * instead of the fallback layout.
     */
    private Class<? extends WallabyWebFallback> webFallbackClass;

    public LayoutHandler(FrameLayout container, int initialCacheSize) {
        this.container = container;
    }

    public LayoutHandler(FrameLayout container, int initialCacheSize, Class<? extends WallabyWebFallback> webFallbackClass) {
        this(container, initialCacheSize);
        this.webFallbackClass = webFallbackClass;
    }

    /**
     * Only the current container gets its destroyed callback; no views are removed and both fields
     * keep their references.
     */
    public void clear() {
        if (currentViewContainer != null)
            currentViewContainer.callOnScreenDestroyed();
    }

    /**
     * Attaches the next container to the frame but does not make it current; handleLayoutReady
     * must follow. Calling this twice first replaces nextViewContainer while the earlier container
     * stays in the frame.
     */
    public void handleLoadView(String layoutName, String animationName, boolean allowWebFallback) {
        if (container == null) {
            Logging.error("Container for views is null.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode11);
            return;
        }

        int layoutIdentifier;
        // should be false, if the page should NOT fall back to a web page
        if (allowWebFallback) {
            layoutIdentifier = Resources.obtainLayoutIdentifier(layoutName);
        } else {
            layoutIdentifier = Resources.obtainFallbackableLayoutIdentifier(layoutName);
        }

        int styleIdentifier = Resources.obtainStyleIdentifier(layoutName);

        // An identifier of 0 means no layout was found; without a web fallback class,
        // layout_fallback is looked up, with the bundled default passed along.
        if (layoutIdentifier == 0 && webFallbackClass == null) {
            Logging.warn("No layout found for layout name \"" + layoutName + "\". searched for file \"" + Resources.replaceInvalidLayoutNameChars(layoutName) + "\" in the layout folder. Fallback to fallback layout.");
            layoutIdentifier = Resources.obtainOverwritableLayoutId("layout_fallback", R.layout.__default__layout_fallback);
        }

        // A value of 0 here means either a web fallback class is set or the fallback lookup also
        // gave 0; in both cases a WebViewContainer is built.
        if (layoutIdentifier == 0) {
            nextViewContainer = new WebViewContainer(container.getContext(), webFallbackClass);
        } else {
            ViewContainer viewContainer = new ViewContainer(container.getContext());
            viewContainer.setLayoutIdentifier(layoutIdentifier);
            viewContainer.setStyleIdentifier(styleIdentifier);
            viewContainer.inflate();
            nextViewContainer = viewContainer;
        }

        nextViewContainer.setLayoutName(layoutName);
        // The cast requires every IViewContainer to be a View; the new container fills the frame
        // and is added after, so on top of, earlier children.
        container.addView((View) nextViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Final copies are taken because the runnables run later, when the fields may already
        // point to other containers.
        final IViewContainer finalCurrentViewContainer = currentViewContainer;
        final IViewContainer finalNextViewContainer = nextViewContainer;

        // On the first load there is no outgoing screen, so only the new container gets its
        // will-show callback.
        if (currentViewContainer != null) {
            WallabyApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    finalCurrentViewContainer.callOnScreenChange();
                }
            });
        }
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                finalNextViewContainer.callOnScreenWillShow();
            }
        });

        // prepare transition
        ViewContainerAnimator nextViewContainerAnimator = nextViewContainer.getViewContainerAnimator();
        // If a previous screen exists, the new container is hidden until handleLayoutReady starts
        // the animations, and both animators get the same animation name.
        if (nextViewContainerAnimator != null) {
            nextViewContainerAnimator.setAnimationName(animationName);
            if (currentViewContainer != null) {
                nextViewContainer.setVisibility(View.INVISIBLE);
                ViewContainerAnimator currentViewContainerAnimator = currentViewContainer.getViewContainerAnimator();
                if (currentViewContainerAnimator != null) {
                    currentViewContainerAnimator.setAnimationName(animationName);

                }
            }
        }
    }

    /**
     * Needs an earlier handleLoadView, because the posted code dereferences the captured next
     * container. The fields are swapped at once on the calling thread, so later updates reach the
     * new container even before its animation runs.
     */
    public void handleLayoutReady(boolean suppressAnimation) throws IllegalStateException {
        final IViewContainer finalNextViewContainer = nextViewContainer;
        final IViewContainer finalCurrentViewContainer = currentViewContainer;

        // the next layout becomes the current one
        currentViewContainer = nextViewContainer;
        nextViewContainer = null;

        WallabyApplication.runOnUIThread(new Runnable() {
            public void run() {
                // The incoming animator is set to enter and the outgoing one to exit before either
                // is started.
                ViewContainerAnimator nextViewContainerAnimator = finalNextViewContainer.getViewContainerAnimator();
                if (nextViewContainerAnimator != null) {
                    nextViewContainerAnimator.setExitAnimation(false); // the "next" view will be shown
                }
                if (finalCurrentViewContainer != null) {
                    ViewContainerAnimator currentViewContainerAnimator = finalCurrentViewContainer.getViewContainerAnimator();
                    if (currentViewContainerAnimator != null) {
                        currentViewContainerAnimator.setExitAnimation(true);
                    }
                }

                // start animations on ui thread but after previous actions
                WallabyApplication.runOnUIThread(new Runnable() {
                    public void run() {
                        // HARD layout change, use only if suppress animation is specified
                        if (finalCurrentViewContainer == null || suppressAnimation) {
                            // The old screen is removed, so hidden screens don't pile up.
                            if (finalCurrentViewContainer != null) {
                                finalCurrentViewContainer.setVisibility(View.INVISIBLE);
                                container.removeView((View) finalCurrentViewContainer);
                            }
                            // This path also runs on the first load, when nothing needs to animate
                            // out, even if suppressAnimation is false.
                            finalNextViewContainer.setVisibility(View.VISIBLE);
                            // Posted again, so the screen-shown callback and the "layoutIsShown"
                            // message follow the visibility change.
                            BaseApplication.runOnUIThread(new Runnable() {
                                public void run() {
                                    finalNextViewContainer.callOnScreenShow();
                                    BaseApplication.obtainModuleManager().sendMessage("layoutIsShown");
                                }
                            });
                        } else { // SMOOTH layout change
                            // This path only starts the animators; nothing here removes the old
                            // container or makes the new one visible, and a container without an
                            // animator is left as it is.
                            ViewContainerAnimator nextViewContainerAnimator = finalNextViewContainer.getViewContainerAnimator();
                            if (nextViewContainerAnimator != null) {
                                nextViewContainerAnimator.startAnimation();
                            }
                            ViewContainerAnimator currentViewContainerAnimator = finalCurrentViewContainer.getViewContainerAnimator();
                            if (currentViewContainerAnimator != null) {
                                currentViewContainerAnimator.startAnimation();
                            }
                        }
                    }
                });
            }
        });
    }

    // even current views can be updated
    public void updateViews(String layoutName, JsonData jsonData) {
        // A pending next container is updated and then gets layoutReady; with none pending, the
        // current container is updated without layoutReady. A name that does not match the
        // target's layout name is logged and ignored.
        if (nextViewContainer == null) {
            if (Logging.hasDebugLogLevel())
                Logging.debug("No next layout defined. Try to update current layout.");
            if (currentViewContainer == null) {
                Logging.error("No current view container available.");
                return;
            }
            if (!currentViewContainer.getLayoutName().equals(layoutName)) {
                Logging.warn("Screen name: '" + layoutName + "' does not match with the screenname of the layout: '" + currentViewContainer.getLayoutName() + "'");
                return;
            }
            currentViewContainer.updateWallabyContext(jsonData, jsonData);
            return;
        }

        if (Logging.hasDebugLogLevel()) Logging.debug("Try to update next layout.");
        if (!nextViewContainer.getLayoutName().equals(layoutName)) {
            Logging.warn("Screen name: '" + layoutName + "' does not match with the screenname of the layout: '" + nextViewContainer.getLayoutName() + "'");
            return;
        }
        nextViewContainer.updateWallabyContext(jsonData, jsonData);
        nextViewContainer.layoutReady();
    }

    public void updateSingleInteraction(JsonData jsonData) {
        if (currentViewContainer == null)
            return;
        currentViewContainer.updateSingleInteraction(jsonData);
    }

    public void handleConfigurationChange(JsonData jsonData) {
        if (currentViewContainer == null) {
            Logging.error("No current view container available.");
            return;
        }
        currentViewContainer.configurationChange(jsonData);
    }

}
