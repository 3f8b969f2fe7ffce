package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for what the device does for shown views between two frames, which Robolectric does
 * not: drawing steps each running view animation (so its listeners hear its start and end), and a
 * web view runs the backend's frontend page. Of that page it plays the part the app relies on:
 * when a web view has loaded its address, the page reports itself loaded and calls
 * WallabyUI.ready(); after each screen the app hands it, it calls WallabyUI.screenReady(); every
 * script the app evaluates returns "true".
 */
public final class Device {
    private static final Map<WebView, String> seen = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<WebView, ValueCallback<String>> answered = Collections.synchronizedMap(new WeakHashMap<>());

    private Device() {
    }

    /**
     * One frame for every view under root.
     */
    public static void frame(View root) {
        Animation animation = root.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (root instanceof WebView) {
            WebView view = (WebView) root;
            ShadowWebView shadow = shadowOf(view);
            Object ui = shadow.getJavascriptInterface("WallabyUI");
            if (shadow.getLastLoadedUrl() != null && !seen.containsKey(view)) {
                seen.put(view, "");
                shadow.performSuccessfulPageLoadClientCallbacks();
                call(ui, "ready");
            }
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && !script.equals(seen.get(view))) {
                seen.put(view, script);
                if (script.startsWith("Wallaby.event(\"screen\"")) {
                    call(ui, "screenReady");
                }
            }
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            if (callback != null && answered.get(view) != callback) {
                answered.put(view, callback);
                callback.onReceiveValue("true");
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                frame(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    private static void call(Object javascriptInterface, String name) {
        if (javascriptInterface == null) {
            return;
        }
        try {
            Method method = javascriptInterface.getClass().getMethod(name);
            method.setAccessible(true);
            method.invoke(javascriptInterface);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
