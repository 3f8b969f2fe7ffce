/*
 * Drives overlays and messages through app messages. The overlays checked are startup,
 * disconnection, user action, loading, backend switch and incompatible version. The file also
 * covers snackbar messages, toasts styled by their type, an alert pushed by the backend over its
 * socket, and a prompt that writes its value into the screen's context. shown() looks only inside
 * the fragment_overlay container. The tests that need a connection start a backend through
 * BackendHarness, and stop() shuts it down only when it was set.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.wellavel.wallaby.android_lib.json.JsonData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StandInBackend;

/**
 * J9 overlays, J10 messages and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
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
     * The lookup starts at fragment_overlay, so a view with the same id elsewhere in the activity
     * does not count.
     */
    private boolean shown(int rootId) {
        return app.activity().findViewById(R.id.fragment_overlay).findViewById(rootId) != null;
    }

    @Test
    public void overlaysComeAndGoWithTheirMessages() throws Exception {
        boolean[] startupShown = new boolean[1];
        // created() is overridden so the check runs inside the harness's construction, while the
        // startup overlay is still there; it is gone by the time the later assertion runs.
        app = new AppHarness("action") {
            @Override
            protected void created() {
                runFor(0);
                startupShown[0] = activity().findViewById(R.id.trigger_application_startup) != null;
            }
        };
        assertTrue(startupShown[0]);
        // Without a backend the app is disconnected.
        assertTrue(app.runUntil(() -> shown(R.id.trigger_disconnected_screen) && shown(R.id.renrira_cloud_disconnected_overlay)));
        assertNull(app.activity().findViewById(R.id.trigger_application_startup));

        // Once a screen is ready, a request shows the user action overlay at once and the loading
        // overlay after its delay; the response takes both away.
        app.send("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_home\"}}"));
        // The test waits until the screen has put text into fragment_container before it sends a
        // request.
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).size() > 0));
        app.send("backendRequestSent", new JsonData());
        // The user action overlay is checked without running the looper, so it has to appear
        // within the send. The loading text comes after a delay and needs runUntil.
        assertTrue(shown(R.id.trigger_user_action));
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_overlay).contains("Loading…")));
        app.send("backendResponseReceived", new JsonData());
        assertNull(app.activity().findViewById(R.id.trigger_user_action));
        assertNull(app.activity().findViewById(R.id.trigger_backend_loading));
        app.send("backendRequestSent", new JsonData());
        // A failed send removes the user action overlay at once.
        app.send("backendRequestSentFailed", new JsonData());
        assertNull(app.activity().findViewById(R.id.trigger_user_action));
        // No response follows a failed send, and no loading overlay comes after the delay.
        app.runFor(1000);
        assertNull(app.activity().findViewById(R.id.trigger_backend_loading));
        app.send("backendResponseReceived", new JsonData());

        // The backend switch overlay shows its text. layoutIsShown then removes the loading
        // overlay and leaves appBackground visible.
        app.send("renriraShowBackendSwitchOverlay", new JsonData());
        assertTrue(app.texts(R.id.fragment_overlay).contains("Switching backend…"));
        app.send("layoutIsShown", new JsonData());
        assertNull(app.activity().findViewById(R.id.trigger_backend_loading));
        assertEquals(View.VISIBLE, app.activity().findViewById(R.id.appBackground).getVisibility());

        // connected removes both disconnected views.
        app.send("connected", new JsonData());
        assertNull(app.activity().findViewById(R.id.trigger_disconnected_screen));
        assertNull(app.activity().findViewById(R.id.renrira_cloud_disconnected_overlay));

        app.send("incompatibleVersion", new JsonData());
        // The incompatible-version text is searched under rootLayout, not only in the overlay
        // container.
        assertTrue(app.allTexts(R.id.rootLayout).contains("This app version is not supported by the backend."));
    }

    @Test
    public void messagesShowAsSnackbarOrAsToastOfTheirType() {
        // Connected, so no settings scan puts its own message up in between.
        backend = BackendHarness.start("{}");
        app = new AppHarness("connected");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
        JsonData message = new JsonData();
        message.writeValue("title", "Saved");
        message.writeValue("msg", "Calf 12");
        app.send("message", message);
        // The snackbar shows the title and msg joined by a newline.
        assertTrue(app.runUntil(() -> app.texts(R.id.snackbar_layout).contains("Saved\nCalf 12")));

        // The same JsonData is reused, so each round overwrites type and title; the style key is
        // only added after the loop.
        for (String type : new String[]{"info", "error", "success"}) {
            message.writeValue("type", type);
            message.writeValue("title", "Title " + type);
            app.send("renriraNativeMessage", message);
            app.runFor(0);
            Toast toast = ShadowToast.getLatestToast();
            assertEquals("Title " + type, ((TextView) toast.getView().findViewById(R.id.title)).getText().toString());
            // info expects __default__uimessage, while error and success expect the variant with
            // their own suffix.
            int expected = type.equals("info") ? R.drawable.__default__uimessage : type.equals("error") ? R.drawable.__default__uimessage_error : R.drawable.__default__uimessage_success;
            assertEquals(expected, org.robolectric.Shadows.shadowOf(toast.getView().getBackground()).getCreatedFromResId());
        }
        // A style without drawables of its own falls back to the type's.
        message.writeValue("style", "plain");
        app.send("renriraNativeMessage", message);
        app.runFor(0);
        // type is still success from the last loop round, so the success drawable is expected.
        assertEquals(R.drawable.__default__uimessage_success, org.robolectric.Shadows.shadowOf(ShadowToast.getLatestToast().getView().getBackground()).getCreatedFromResId());
        // A type without a layout of its own shows nothing.
        message.writeValue("type", "warning");
        // The count is taken before the send, so an unchanged count shows that no toast was shown.
        int toasts = ShadowToast.shownToastCount();
        app.send("renriraNativeMessage", message);
        app.runFor(0);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void alertFromTheSocketThreadSendsTheActionOfItsButton() throws Exception {
        backend = BackendHarness.start("{}");
        app = new AppHarness("connected", "action");
        assertTrue(app.runUntil(() -> app.last("connected") != null));
        // The alert comes through sendToClients, so it reaches the app on the socket's thread;
        // runUntil waits until the dialog is showing.
        backend.sendToClients(new JSONObject().put("name", "alert").put("payload", new JSONObject(
                "{\"caption\": \"Feed calf 12?\", \"message\": \"It is due.\", \"buttons\": [{\"class\": \"btn-primary\", \"caption\": \"Yes\", \"action\": \"feed\"},"
                        + " {\"class\": \"btn-danger\", \"caption\": \"No\", \"action\": \"skip\"}]}")));
        assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Feed calf 12?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ViewGroup buttons = dialog.findViewById(R.id.buttons);
        View yes = null;
        // The Yes row is found by its caption, not by position; the click then goes to that row's
        // click view.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i).findViewById(R.id.button)).getText().toString().equals("Yes")) {
                yes = buttons.getChildAt(i);
            }
        }
        yes.findViewById(R.id.click).performClick();
        app.runFor(0);
        // The click sends the button's action as the name of an action message and closes the
        // dialog.
        assertEquals("feed", app.last("action").obtainStringWithPath("name"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void promptWritesTheValueAndSendsItsAction() throws Exception {
        app = new AppHarness("action", "newContext");
        // The screen is sent directly, without a backend, so the prompt has a shown screen whose
        // context it can write into.
        app.send("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_home\"}}"));
        JsonData prompt = new JsonData();
        prompt.writeValue("caption", "Weight");
        prompt.writeValue("action", "weighed");
        prompt.writeValue("type", "float");
        app.send("prompt", prompt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("41.5");
        ViewGroup buttons = dialog.findViewById(R.id.buttons);
        // Clicking the first child of buttons is expected to confirm the typed value.
        buttons.getChildAt(0).performClick();
        app.runFor(0);

        assertEquals("weighed", app.last("action").obtainStringWithPath("name"));
        // The value went into the shown screen's context.
        assertEquals("41.5", app.last("newContext").obtainStringWithPath("_local.value"));
    }
}
