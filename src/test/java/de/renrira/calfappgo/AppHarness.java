package de.renrira.calfappgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.WebViewContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.host.Device;

/**
 * Starts RenriraActivity with the shipped settings as the host does, records the messages named
 * by the test, and drives the main looper in step with the clock.
 */
public class AppHarness implements IMessageModule {
    public final ActivityController<RenriraActivity> controller;
    public record Message(String key, JsonData data) {
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<String> keys;

    public AppHarness(String... keys) {
        this.keys = Arrays.asList(keys);
        Device.install(RuntimeEnvironment.getApplication());
        newProcess();
        controller = Robolectric.buildActivity(RenriraActivity.class).create();
        BaseApplication.obtainModuleManager().registerModule(this);
        created();
        controller.start().postCreate(null).resume().visible();
    }

    /**
     * Called once the activity is created and before it starts.
     */
    protected void created() {
    }

    /**
     * Each test stands for a start of the app's process, so the web view that a process keeps
     * for all its screens starts anew, and so do the worker threads, which a socket left by an
     * earlier test may still hold.
     */
    @SuppressWarnings("unchecked")
    private static void newProcess() {
        try {
            for (String name : new String[]{"webView", "currentWebViewContainer"}) {
                Field field = WebViewContainer.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field handlers = BaseApplication.class.getDeclaredField("handlers");
            handlers.setAccessible(true);
            Map<String, Handler> threads = (Map<String, Handler>) handlers.get(null);
            Field lock = BaseApplication.class.getDeclaredField("threadPoolsLock");
            lock.setAccessible(true);
            synchronized (lock.get(null)) {
                threads.values().forEach(thread -> thread.getLooper().quit());
                threads.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records again after the modules were reloaded, which drops every registration.
     */
    public void listen() {
        BaseApplication.obtainModuleManager().registerModule(this);
    }

    public RenriraActivity activity() {
        return controller.get();
    }

    public void send(String key, JsonData data) {
        BaseApplication.obtainModuleManager().sendMessage(key, data);
        runFor(0);
    }

    /**
     * Lets the looper and the clock run for the given time.
     */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Device.frame(activity().getWindow().getDecorView());
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs until the condition holds, for ten seconds at most; returns whether it held.
     */
    public boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(20);
        }
        return true;
    }

    /**
     * Answers the activity's last permission request as the device's permission dialog does.
     */
    public void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        Intent result = new Intent();
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions);
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
        runFor(0);
    }

    /**
     * The texts of the visible text views under the view with the given id.
     */
    public List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        collect(activity().findViewById(id), texts, TextView.class, true);
        return texts;
    }

    /**
     * The texts of all text views under the view with the given id, hidden ones too.
     */
    public List<String> allTexts(int id) {
        List<String> texts = new ArrayList<>();
        collect(activity().findViewById(id), texts, TextView.class, false);
        return texts;
    }

    /**
     * The visible views of the given type under the view with the given id.
     */
    public <T extends View> List<T> views(int id, Class<T> type) {
        List<T> views = new ArrayList<>();
        collect(activity().findViewById(id), views, type, true);
        return views;
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(View view, List<T> found, Class<?> type, boolean shownOnly) {
        if (view == null || (shownOnly && !view.isShown())) {
            return;
        }
        if (type.isInstance(view)) {
            found.add((T) (view instanceof TextView && type == TextView.class ? ((TextView) view).getText().toString() : view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found, type, shownOnly);
            }
        }
    }

    public JsonData last(String key) {
        JsonData found = null;
        for (Message message : messages) {
            if (message.key().equals(key)) {
                found = message.data();
            }
        }
        return found;
    }

    public void stop() {
        controller.pause().stop().destroy();
        runFor(0);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.addAll(keys);
        return messageKeys;
    }

    @Override
    public void message(String name, JsonData data) {
        messages.add(new Message(name, data));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
