/*
 * Shares one web fallback view among all instances through static weak references and moves it
 * into whichever container last received a context update. If no web view is alive, a new one is
 * created reflectively from the configured class. The container that held the web view before gets
 * a bitmap snapshot in its place, so it still shows the last content. callOnScreenDestroyed
 * empties the current host and destroys the web view, so the next update starts fresh. Several
 * lifecycle callbacks here are empty.
 */
package de.wellavel.wallaby.android_lib.module.logic.layout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyWebFallback;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * WebViewContainer is a container that includes a webView.
 */
public class WebViewContainer extends FrameLayout implements IViewContainer {


    /**
     * Static, so one web view is shared across every instance; when it is null or cleared, the
     * next updateWallabyContext creates a new one.
     */
    private static WeakReference<WallabyWebFallback> webView;
    /**
     * The instance currently hosting the web view, compared by identity with this.
     */
    private static WeakReference<WebViewContainer> currentWebViewContainer;
    /**
     * Must declare a constructor taking exactly one Context, since createWebFallback instantiates
     * it by reflection.
     */
    private Class<? extends WallabyWebFallback> webFallbackClass;
    private ViewContainerAnimator viewContainerAnimator;
    private String layoutName;


    @Override
    public String getLayoutName() {
        return layoutName;
    }

    @Override
    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public ViewContainerAnimator getViewContainerAnimator() {
        return viewContainerAnimator;
    }

    public WebViewContainer(Context context, Class<? extends WallabyWebFallback> webFallbackClass) {
        super(context);
        this.webFallbackClass = webFallbackClass;
        this.viewContainerAnimator = new ViewContainerAnimator(context, this);
    }

    @Override
    public void updateWallabyContext(JsonData data, JsonData action) {
        WallabyWebFallback wallabyWebFallback = webView != null ? webView.get() : null;

        if (wallabyWebFallback == null) {
            wallabyWebFallback = createWebFallback(webFallbackClass);
            webView = new WeakReference<>(wallabyWebFallback);
            // A newly created web view is not attached anywhere, so dropping the host link skips
            // the snapshot step and forces the attach below.
            currentWebViewContainer = null; // Invalidate if stored webFallback has been closed
        }

        wallabyWebFallback.setHidden(false);

        // Store screenshot of previous webViewContainer to hide the unused webView
        WebViewContainer previousContainer = null;
        // Only another, still live container is snapshotted; this container itself and a cleared
        // reference are skipped.
        if (currentWebViewContainer != null && currentWebViewContainer.get() != this) {
            previousContainer = currentWebViewContainer.get();
        }

        if (previousContainer != null) {
            // Taken before removeAllViews so the bitmap still contains the web view.
            View screenshot = createScreenShotView(previousContainer);
            // Removing the children detaches the shared web view; a View can have only one parent,
            // and addView throws IllegalStateException for a child that still has one.
            previousContainer.removeAllViews();
            // A null screenshot, from a container with zero width or height, leaves the previous
            // container empty.
            if (screenshot != null) {
                previousContainer.addView(screenshot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // Attach Webview to current webViewContainer
        if (currentWebViewContainer == null || currentWebViewContainer.get() != this) {
            // Runs only when the host changes, so repeated updates to the same container do not
            // add the web view twice.
            addView(wallabyWebFallback, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            currentWebViewContainer = new WeakReference<>(this);
        }

        // Only data reaches the web view; the action argument is not passed on.
        wallabyWebFallback.updateWallabyContext(data);
    }

    @Override
    public void updateSingleInteraction(JsonData data) {
        WallabyWebFallback wallabyWebFallback = webView != null ? webView.get() : null;
        if (wallabyWebFallback == null) {
            // Without a live web view the update is logged and dropped rather than creating one.
            Logging.error("Could not update single interaction in webview.");
            return;
        }

        wallabyWebFallback.updateSingleInteraction(data);
    }

    @Override
    public void layoutReady() {

    }

    @Override
    public void configurationChange(JsonData data) {

    }

    @Override
    public void callOnScreenWillShow() {

    }

    @Override
    public void callOnScreenShow() {

    }

    @Override
    public void callOnScreenChange() {
        WallabyWebFallback webFallback = webView != null ? webView.get() : null;
        if (webFallback == null) {
            Logging.error("Could not hide webview. WebView is null.");
        }
    }

    @Override
    public void callOnScreenChanged() {

    }

    @Override
    public void callOnScreenDestroyed() {
        // Hide and destroy webViewContainer
        if (currentWebViewContainer != null) {
            // Acts on whichever container hosts the web view, which may be a different instance
            // than this one.
            WebViewContainer container = currentWebViewContainer.get();

            if (container != null) {
                container.removeAllViews();
                // The static link is cleared only when the container is still alive; a cleared
                // weak reference is left in place.
                currentWebViewContainer = null;
            }
        }

        // Close webview and clear reference
        if (webView != null) {
            WallabyWebFallback webFallback = webView.get();

            if (webFallback != null) {
                webFallback.destroy();
                // Clearing the field after destroy makes the next updateWallabyContext build a new
                // web view.
                webView = null;
            }
        }
    }


    private View createScreenShotView(View oldWebView) {
        // Bitmap.createBitmap rejects zero width or height, so a view that has not been laid out
        // gets no screenshot.
        if (oldWebView.getWidth() == 0 || oldWebView.getHeight() == 0) {
            return null;
        }

        // ARGB_8888 uses 4 bytes per pixel, e.g. a 1080 by 1920 view takes about 8.3 MB.
        Bitmap viewBitMap = Bitmap.createBitmap(oldWebView.getWidth(), oldWebView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitMap);
        oldWebView.draw(canvas);

        BitmapDrawable background = new BitmapDrawable(getContext().getResources(), viewBitMap);

        View screenShotView = new View(getContext());
        // As a background the bitmap stretches to the view's size, which is then added with
        // MATCH_PARENT on both axes.
        screenShotView.setBackground(background);
        return screenShotView;
    }

    private WallabyWebFallback createWebFallback(Class<? extends WallabyWebFallback> webFallbackClass) {
        try {
            Constructor<? extends WallabyWebFallback> constructor = webFallbackClass.getDeclaredConstructor(Context.class);
            // The new instance receives this container's context.
            return constructor.newInstance(getContext());

        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Logging.error("Could not create instance of WallabyWebFallback: '" + webFallbackClass.getSimpleName() + "'");
            // On a reflection failure an error message is shown and the app is closed; the method
            // then falls through to return null.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode27);

        } catch (ClassCastException ex) {
            Logging.error("Defined class does not extend: '" + WallabyWebFallback.class.getSimpleName() + "'");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode28);
        }

        return null;
    }
}
