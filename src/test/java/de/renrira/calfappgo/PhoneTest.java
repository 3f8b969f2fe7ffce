/*
 * Exercises phone functions through app messages and Robolectric shadows. It covers permission
 * requests answered with the caller's code, calls and SMS that wait for their permission, and the
 * torch asking for the camera first. It also covers launcher password and URL checks, orientation,
 * a menu opened from the backend's socket thread, and the keyboard moving header and footer off
 * the root layout. Status feeds for battery, clock ticks, wifi and memory are checked last.
 * connected() starts a backend and waits for the connected message before a test sends anything.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubs.backend.StandInBackend;

/**
 * J14 permissions, J15 phone functions, J16 status feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private AppHarness app;
    private StandInBackend backend;

    @After
    public void stop() {
        app.stop();
        if (backend != null) {
            BackendHarness.stop(backend);
        }
    }

    /**
     * Starts the app connected, so no settings scan asks for the camera in between.
     */
    private AppHarness connected(String... keys) {
        backend = BackendHarness.start("{}");
        // The keys are copied into an array one slot longer, with connected in the last slot, so
        // the wait below can read it; e.g. ("message") becomes ("message", "connected").
        String[] all = java.util.Arrays.copyOf(keys, keys.length + 1);
        all[keys.length] = "connected";
        AppHarness started = new AppHarness(all);
        assertTrue(started.runUntil(() -> started.last("connected") != null));
        return started;
    }

    /**
     * Builds a JsonData with one entry, e.g. data("tel", "5550100") gives {"tel": "5550100"}.
     */
    private static JsonData data(String key, Object value) {
        JsonData data = new JsonData();
        data.writeValue(key, value);
        return data;
    }

    @Test
    public void permissionIsAskedAndAnsweredWithTheCallersCode() {
        app = connected("permissionRequestCameraGranted", "permissionRequestCameraDenied", "permissionRequestSMSDenied");
        app.send("permissionRequestCamera", data("callerRequestCode", "reader-1"));
        // The activity's latest request asks for CAMERA as its first permission; answerPermission
        // answers that latest request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        app.answerPermission(false);
        // The caller's code goes through the request and comes back with the denial; the reader-2
        // request checks the same for a grant.
        assertEquals("reader-1", app.last("permissionRequestCameraDenied").obtainStringWithPath("callerRequestCode"));

        app.send("permissionRequestCamera", data("callerRequestCode", "reader-2"));
        app.answerPermission(true);
        assertEquals("reader-2", app.last("permissionRequestCameraGranted").obtainStringWithPath("callerRequestCode"));

        // SMS asks under its own name and hears the denial under the same spelling.
        app.send("sms", data("tel", "5550100"));
        app.answerPermission(false);
        // The denial is recorded under permissionRequestSMSDenied.
        assertNotNull(app.last("permissionRequestSMSDenied"));
    }

    @Test
    public void callAndSmsRunOnceTheirPermissionIsThere() {
        app = connected("permissionRequestSMSGranted");
        // A grant that comes without a call starts nothing.
        app.send("permissionRequestCallGranted", new JsonData());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        app.send("call", data("telNr", "5550100"));
        app.answerPermission(true);
        // After the call message and a grant, an ACTION_CALL intent starts with a tel: URI built
        // from telNr.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());

        // SEND_SMS is granted up front, so the sms message is expected to report the grant at once
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        JsonData sms = data("tel", "5550100");
        sms.writeValue("message", "calf 12 fed");
        app.send("sms", sms);
        assertNotNull(app.last("permissionRequestSMSGranted"));
        // runUntil waits until the text has gone out; its body comes from the message field.
        assertTrue(app.runUntil(() -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertEquals("calf 12 fed", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void torchAsksForTheCameraThenSwitchesOn() throws Exception {
        // Camera "0" with a flash is registered before the app starts, so the torch has a camera
        // to switch.
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        app = connected();
        app.send("switchTorchOn", new JsonData());
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        app.answerPermission(true);
        // The torch mode is on after the grant and off after switchTorchOff.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        app.send("switchTorchOff", new JsonData());
        assertTrue(!shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void wrongLauncherPasswordAndUnknownUrlAreToldAndRightOnesOpen() {
        app = connected("message");
        // With this password the app answers with an Invalid password message and starts no
        // activity.
        app.send("closeApplicationOpenLauncher", data("password", "1111"));
        assertEquals("Invalid password", app.last("message").obtainStringWithPath("title"));
        assertEquals(null, shadowOf(app.activity()).getNextStartedActivity());

        // The ftp address is refused with a message of type error.
        app.send("openURL", data("url", "ftp://files.example"));
        assertEquals("Invalid address", app.last("message").obtainStringWithPath("title"));
        assertEquals("error", app.last("message").obtainStringWithPath("type"));

        app.send("openURL", data("url", "external://example.org/help"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.org/help", browser.getDataString());

        // landscape maps to SCREEN_ORIENTATION_LANDSCAPE.
        app.send("requestOrientation", data("type", "landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity().getRequestedOrientation());
    }

    @Test
    public void backendOpensTheMenuFromItsSocketThread() throws Exception {
        backend = BackendHarness.start("{}");
        app = new AppHarness("connected");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
        // The main layout extension is loaded first; openMenu, also sent from the socket, is then
        // expected to open the drawer on the left with Menu text in it.
        backend.sendToClients(new JSONObject().put("name", "loadLayoutExtension").put("payload", new JSONObject("{\"ui\": {\"name\": \"main\"}}")));
        backend.sendToClients(new JSONObject().put("name", "openMenu").put("payload", new JSONObject()));
        DrawerLayout drawer = app.activity().findViewById(R.id.drawer_layout);
        assertTrue(app.runUntil(() -> drawer.isDrawerOpen(Gravity.LEFT)));
        assertTrue(app.allTexts(R.id.drawer_container).contains("Menu"));
    }

    @Test
    public void keyboardTakesHeaderAndFooterOffTheRootAndPutsThemBack() {
        app = new AppHarness();
        ViewGroup root = app.activity().findViewById(R.id.rootLayout);
        View header = app.activity().findViewById(R.id.header);
        View footer = app.activity().findViewById(R.id.footer);
        // Sent without a frame in between, in which Keyboard's layout listener would see no
        // keyboard and answer keyboardDidHide itself.
        BaseApplication.obtainModuleManager().sendMessage("keyboardDidShow", data("height", 300));
        // After keyboardDidShow, header and footer are detached and the root's height becomes the
        // height that was sent.
        assertNull(header.getParent());
        assertNull(footer.getParent());
        assertEquals(300, root.getLayoutParams().height);

        app.send("keyboardDidHide", data("height", 600));
        // keyboardDidHide puts the header back at index 0 and the footer at index 2, and the
        // root's height becomes 600.
        assertEquals(0, root.indexOfChild(header));
        assertEquals(2, root.indexOfChild(footer));
        assertEquals(600, root.getLayoutParams().height);
    }

    @Test
    public void batteryClockAndWifiReportTheirState() {
        app = new AppHarness("batteryStatus", "tick", "wlanStatus", "memoryWarning");
        // This first batteryStatus is recorded during the harness's start, before any broadcast is
        // sent.
        assertEquals(80, app.last("batteryStatus").obtainNonEmptyNumberWithPath("percent", 0).intValue());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 35);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A sticky broadcast with level 35 on a scale of 100 is expected to give percent 35.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        app.runFor(0);
        assertEquals(35, app.last("batteryStatus").obtainNonEmptyNumberWithPath("percent", 0).intValue());

        // A TIME_TICK broadcast is expected to produce a tick message; wlanStatus arrives on its
        // own and is waited for.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.runFor(0);
        assertNotNull(app.last("tick"));
        assertTrue(app.runUntil(() -> app.last("wlanStatus") != null));

        // rawMemoryWarning with level 80 is expected to come out as a memoryWarning message.
        app.send("rawMemoryWarning", data("level", 80));
        assertNotNull(app.last("memoryWarning"));
    }
}
