/*
 * main() runs the single test through JUnit and exits with 0 or 1; run() starts both servers and
 * installs Device before building the activity, registers the screen listener after create() but
 * before start(), and on each tick steps Device.frame and prints the description only when it
 * changed.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import de.renrira.calfappgo.RenriraActivity;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.backend.StandInBackend;
import stubs.backend.StandInHttp;

/**
 * Stand-in for the Android host: starts the stand-in backend with the script named by the system
 * property start.script (and its plain HTTP side on the next port), then runs RenriraActivity in its WallabyApplication under Robolectric for
 * start.seconds seconds, driving the main looper in step with the clock. It prints the screens the
 * app shows, the texts of its visible views, toasts and dialogs whenever they change, and what the
 * backend received; then it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("start.script", "stubs/backend-example.json"))), StandardCharsets.UTF_8);
        StandInBackend backend = new StandInBackend(Integer.getInteger("start.port", 8765), new JSONObject(script));
        backend.start();
        backend.listening.await();
        JSONObject files = new JSONObject(script).optJSONObject("files");
        StandInHttp http = new StandInHttp(Integer.getInteger("start.port", 8765) + 1, files == null ? new JSONObject() : files).start();
        Device.install(RuntimeEnvironment.getApplication());

        ActivityController<RenriraActivity> controller = Robolectric.buildActivity(RenriraActivity.class).create();
        BaseApplication.obtainModuleManager().registerModule(new IMessageModule() {
            @Override
            public Set<String> messageKeys(Set<String> keys) {
                keys.add("newContext");
                return keys;
            }

            @Override
            public void message(String name, JsonData data) {
                System.out.println("[app] screen: " + data.obtainStringWithPath("ui.name"));
            }
        });
        controller.start().postCreate(null).resume().visible();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // A device's main looper runs by itself; here queued and delayed tasks advance only
            // when idled, in 20 ms steps matching the real sleep above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Device.frame(controller.get().getWindow().getDecorView());
            String now = describe(controller.get().getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println("[app] shows: " + now);
                shown = now;
            }
        }
        controller.pause().stop().destroy();
        backend.stop(1000);
        http.stop();
        System.out.println("[backend] received " + backend.received.size() + " messages");
    }

    private static String describe(View root) {
        List<String> parts = new ArrayList<>();
        collect(root, parts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogParts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogParts);
            parts.add("dialog " + dialogParts);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            List<String> toastParts = new ArrayList<>();
            collect(toast.getView(), toastParts);
            parts.add("toast " + toastParts);
        } else if (toast != null) {
            parts.add("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        return parts.toString();
    }

    private static void collect(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            parts.add("\"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"");
        } else if (view instanceof WebView) {
            parts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }
}
