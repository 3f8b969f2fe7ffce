package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for what the device does that Robolectric does not. Before the app starts it holds the
 * install-time permissions, a battery state, two cameras and the app's assets in their folders.
 * Between two frames, drawing steps each running view animation (so its listeners hear its start
 * and end) and each view's scrolling (so a drawer settles), and a web view runs the backend's
 * frontend page. Of that page it plays the part the app relies on: when a web view has loaded its
 * address, the page reports itself loaded and calls WallabyUI.ready(); after each screen the app hands it, it calls WallabyUI.screenReady(); every
 * script the app evaluates returns "true".
 */
public final class Device {
    private static final Map<WebView, Boolean> loaded = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The manifest's install-time permissions, which a device grants when the app is installed.
     */
    private static final String[] NORMAL_PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.FLASHLIGHT,
            Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE};

    private Device() {
    }

    /**
     * What the device holds before the app starts: the install-time permissions, the sticky
     * battery broadcast, and a back and a front camera.
     */
    @SuppressWarnings("deprecation")
    public static void install(Application application) {
        shadowOf(application).grantPermissions(NORMAL_PERMISSIONS);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            camera.orientation = 90;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        copyAssets(application);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        application.sendStickyBroadcast(battery);
    }

    /**
     * Robolectric lists an asset folder with its whole subtree where a device lists its direct
     * entries, so the app's copy of its assets (FileHandler, files/__wallaby-lib/assets) misses the
     * files in subfolders; here they are copied as the app's copy does on a device.
     */
    private static void copyAssets(Application application) {
        File root = new File(application.getFilesDir(), "__wallaby-lib/assets");
        try {
            for (String path : application.getAssets().list("")) {
                File target = new File(root, path);
                target.getParentFile().mkdirs();
                try (InputStream in = application.getAssets().open(path)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One frame for every view under root.
     */
    @SuppressWarnings("unchecked")
    public static void frame(View root) {
        Animation animation = root.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        root.computeScroll();
        if (root instanceof WebView) {
            WebView view = (WebView) root;
            ShadowWebView shadow = shadowOf(view);
            Object ui = shadow.getJavascriptInterface("WallabyUI");
            if (shadow.getLastLoadedUrl() != null && !loaded.containsKey(view)) {
                loaded.put(view, true);
                shadow.performSuccessfulPageLoadClientCallbacks();
                call(ui, "ready");
            }
            for (Object[] script : ((DeviceWebView) shadow).takeScripts()) {
                if (((String) script[0]).startsWith("Wallaby.event(\"screen\"")) {
                    call(ui, "screenReady");
                }
                if (script[1] != null) {
                    ((ValueCallback<String>) script[1]).onReceiveValue("true");
                }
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
