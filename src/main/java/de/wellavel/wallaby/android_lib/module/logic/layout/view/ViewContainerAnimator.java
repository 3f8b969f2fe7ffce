/*
 * Plays an enter or an exit animation on a container and then runs the matching screen callback.
 * The animation resource is looked up by name with a suffix, falling back to a library default
 * when no match is found. At the end, an exit hides the container and calls callOnScreenChanged,
 * while an enter calls callOnScreenShow and sends "layoutIsShown". setExitAnimation and
 * setAnimationName must be called before startAnimation, since both are read there.
 */
package de.wellavel.wallaby.android_lib.module.logic.layout.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.lang.ref.WeakReference;

/**
 * View container animator class
 *
 */
public class ViewContainerAnimator {

    /**
     * Appended to animationName, e.g. "slide" gives "slide_enter" or "slide_exit".
     */
    private static final String ENTER = "_enter";
    private static final String EXIT = "_exit";

    /**
     * Held weakly so the animator does not keep its container alive; the listener callbacks
     * re-read it and log and return when it has been cleared.
     */
    private WeakReference<IViewContainer> containerToAnimate;
    /**
     * Defaults to false, so startAnimation plays an enter animation unless told otherwise.
     */
    private boolean exitAnimation;
    /**
     * If never set, concatenation yields "null_enter" or "null_exit", which then goes through the
     * fallback lookup.
     */
    private String animationName;
    private Context context;


    /**
     * Sets exit animation.
     *
     * @param exitAnimation the exit animation
     */
    public void setExitAnimation(boolean exitAnimation) {
        this.exitAnimation = exitAnimation;
    }

    /**
     * Sets animation name.
     *
     * @param animationName the animation name
     */
    public void setAnimationName(String animationName) {
        this.animationName = animationName;
    }


    /**
     * Instantiates a new View container animator.
     *
     * @param context the context
     * @param iView   the i view
     */
    public ViewContainerAnimator(Context context, IViewContainer iView) {
        this.context = context;
        this.containerToAnimate = new WeakReference<>(iView);
    }

    /**
     * Animate container.
     */
    public void startAnimation() {
        String wallabyAnim = exitAnimation ? animationName + EXIT : animationName + ENTER;
        String androidLibAnim = exitAnimation ? "fallback_exit" : "fallback_enter";

        int animId = Resources.obtainOverwritableAnimId(wallabyAnim);
        // The code treats 0 as no match and retries with "fallback_enter" or "fallback_exit".
        if (animId == 0) {
            animId = Resources.obtainOverwritableAnimId(androidLibAnim);
        }

        final IViewContainer iViewContainer = containerToAnimate.get();
        // startAnimation is a View method, so an IViewContainer that is not a View is logged and
        // left unanimated.
        if (!View.class.isAssignableFrom(iViewContainer.getClass())) {
            Logging.error("IViewContainer must be a View. Otherwise animation does not work.");
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(context, animId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                final IViewContainer iView = containerToAnimate.get();
                if (iView == null) {
                    Logging.error("IView container is null....");
                    return;
                }

                // Visibility is set at start for both directions, so an entering container appears
                // as soon as the animation runs.
                iView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The field is read when the animation ends, not when it starts, so changing it
                // mid-animation changes which branch runs.
                if (exitAnimation) {
                    final IViewContainer iView = containerToAnimate.get();
                    if (iView == null) {
                        Logging.error("IView container is null....");
                        return;
                    }

                    // INVISIBLE keeps the container's layout space, unlike GONE.
                    iView.setVisibility(View.INVISIBLE);
                    WallabyApplication.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            iView.callOnScreenChanged();
                        }
                    });
                } else {
                    BaseApplication.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the container captured at start rather than the weak reference;
                            // the anonymous class holds a strong reference to it.
                            iViewContainer.callOnScreenShow();
                        }
                    });

                    WallabyApplication.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted as a separate runnable after the show callback is posted.
                            BaseApplication.obtainModuleManager().sendMessage("layoutIsShown");
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ((View) iViewContainer).startAnimation(anim);
    }
}
