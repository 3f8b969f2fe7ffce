/*
 * Drives the app under Robolectric against a scripted backend and checks how screen messages
 * become native layouts, web fallbacks and queued screens, and how actions, local actions, events
 * and triggers turn into scans or app messages. Each test gets a fresh backend running SCRIPT and
 * a fresh AppHarness from start, which waits for the connected message. Tests push screens through
 * the screen helper and poll with runUntil until the expected text, view or scan appears. After
 * each test, stop closes the app before the backend.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.LayoutManagerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import stubs.backend.StandInBackend;

/**
 * J5: screens from the stand-in backend; J6: actions, local actions, events and triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * A scan with code "go" is answered by a screen named next, so the action test expects that
     * answer to end as one WebView.
     */
    private static final String SCRIPT = "{\"answers\": {\"go\": [{\"name\": \"screen\", \"payload\": {\"ui\": {\"name\": \"next\"}}}]}}";
    private StandInBackend backend;
    private AppHarness app;

    @Before
    public void start() {
        backend = BackendHarness.start(SCRIPT);
        app = new AppHarness("actionNotFound", "connected", "layoutReady", "openMenu", "vibrate");
        // Waiting for connected ensures the app is listening on the socket before any test sends
        // it a screen.
        assertTrue(app.runUntil(() -> app.last("connected") != null));
    }

    @After
    public void stop() {
        app.stop();
        BackendHarness.stop(backend);
    }

    private void screen(String json) throws Exception {
        // Wraps the given JSON as the payload of a screen message and sends it from the backend to
        // its clients, so it reaches the app through the socket like any other backend message.
        backend.sendToClients(new JSONObject().put("name", "screen").put("payload", new JSONObject(json)));
    }

    @Test
    public void nativeLayoutShowsItsInteractionAndTakesContextUpdates() throws Exception {
        // Updates before the first screen have no context to go into.
        app.send("interactionUpdate", new JsonData("{\"name\": \"title\", \"value\": \"early\"}"));
        app.send("localsUpdate", new JsonData("{\"early\": true}"));
        screen("{\"note\": \"x\", \"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"Hello\"}}}");
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("Hello")));
        // A value update without a name selects no view.
        app.send("interactionValueUpdate", new JsonData("{\"value\": \"Nameless\"}"));

        // An object over a plain value is merged, and so are the keys after it.
        screen("{\"update\": true, \"note\": {\"a\": 1}, \"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"Updated\"}}}");
        // Comparing with a one-element list proves the old "Hello" view is gone rather than kept
        // beside the new one.
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).equals(Collections.singletonList("Updated"))));
    }

    @Test
    public void screenShownWithoutAnimationReplacesTheOldOne() throws Exception {
        screen("{\"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"Hello\"}}}");
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("Hello")));
        // A configuration change suppresses the next screen's animation.
        app.send("configurationChange", new JsonData());
        screen("{\"ui\": {\"name\": \"test_screen_other\"}, \"interaction\": {\"title\": {\"value\": \"World\"}}}");
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("World")));
        // Gives any transition time to finish, so the child count shows the final state; one child
        // means the old screen was replaced, not kept for an animation.
        app.runFor(200);
        assertEquals(1, ((ViewGroup) app.activity().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void screenWithoutLayoutFallsBackToTheWebFrontend() throws Exception {
        screen("{\"ui\": {\"name\": \"no.such.screen\"}}");
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, WebView.class).size() == 1));
        WebView page = app.views(R.id.fragment_container, WebView.class).get(0);
        // The fallback page is loaded from the local web frontend with the embedded=android query.
        assertEquals("http://127.0.0.1:8765/?embedded=android", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void screenWithoutANameLetsTheNextOneLoad() throws Exception {
        screen("{\"ui\": {}}");
        // The nameless screen before this one must not leave the loader blocked, or this screen's
        // text never appears.
        screen("{\"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"After\"}}}");
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("After")));
    }

    @Test
    public void screensQueuedWhileOneLoadsAreShownInTurn() throws Exception {
        // Only the first screen's load runs, so the next two wait in the queue while it loads.
        BaseApplication.obtainModuleManager().sendMessage("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_other\"}}"));
        LayoutManagerView layouts = (LayoutManagerView) BaseApplication.obtainModuleManager().obtainMessageModule(LayoutManagerView.class);
        Field loading = LayoutManagerView.class.getDeclaredField("transactionInProgress");
        loading.setAccessible(true);
        // Runs main-looper tasks one at a time until the private flag transactionInProgress turns
        // true, so the next two screens arrive while the first one loads; renaming that field
        // makes getDeclaredField throw.
        while (!loading.getBoolean(layouts)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        BaseApplication.obtainModuleManager().sendMessage("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"Two\"}}}"));
        BaseApplication.obtainModuleManager().sendMessage("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_other\"}, \"interaction\": {\"title\": {\"value\": \"Three\"}}}"));
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("Three")));
        // The screen in between got its own container and its data before the last one came.
        assertTrue(app.allTexts(R.id.fragment_container).contains("Two"));
    }

    @Test
    public void actionIsRenderedIntoAScanAndItsAnswerShown() throws Exception {
        // The action next holds templates over the interaction values; the app renders them into
        // the scan it sends with code "go".
        screen("{\"ui\": {\"name\": \"test_screen_home\"}, \"interaction\": {\"title\": {\"value\": \"Hi\"}, \"count\": {\"value\": 3},"
                + " \"list\": {\"value\": [{\"name\": \"a\"}, {\"name\": \"b\"}]}},"
                + " \"action\": {\"next\": {\"code\": \"go\", \"said\": \"{{interaction.title.value}}\", \"count\": \"Count: {{interaction.count.value}}\","
                + " \"names\": \"{{#interaction.list.value}}{{name}};{{/interaction.list.value}}\"}}}");
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("Hi")));

        JsonData action = new JsonData();
        action.writeValue("name", "next");
        // The action message names only the key; the app looks it up in the current screen's
        // action map.
        app.send("action", action);
        assertTrue(app.runUntil(() -> BackendHarness.scans(backend, "go").size() == 1));
        JSONObject scan = BackendHarness.scans(backend, "go").get(0);
        assertEquals("Hi", scan.getString("said"));
        // A number within text renders as text; a section runs over an array's objects.
        assertEquals("Count: 3", scan.getString("count"));
        // The section repeats "{{name}};" for each element of [{"name": "a"}, {"name": "b"}],
        // giving "a;b;".
        assertEquals("a;b;", scan.getString("names"));
        // The app also adds _screen, the name of the screen showing when the action ran.
        assertEquals("test_screen_home", scan.getString("_screen"));
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, WebView.class).size() == 1));

        action.writeValue("name", "missing");
        app.send("action", action);
        // Checked straight after send, without polling, that an unknown action name is reported
        // back under actionNotFound.
        assertEquals("missing", app.last("actionNotFound").obtainStringWithPath("name"));
    }

    @Test
    public void localActionEventAndTriggerBecomeMessages() throws Exception {
        // The leading dot in ".openMenu" marks the action later as local; the trigger further down
        // runs it by that key.
        screen("{\"ui\": {\"name\": \"test_screen_home\"}, \"action\": {\"later\": {\"code\": \".openMenu\"}}}");
        assertTrue(app.runUntil(() -> app.last("layoutReady") != null));

        JsonData event = new JsonData();
        event.writeValue("type", "vibrate");
        // The dotted path nests duration under args; the vibrate message then carries args as its
        // data, so duration is read at the top level.
        event.writeValue("args.duration", 5);
        app.send("event", event);
        assertEquals(5, app.last("vibrate").obtainNonEmptyNumberWithPath("duration", 0).intValue());

        JsonData trigger = new JsonData();
        trigger.writeValue("action", "later");
        trigger.writeValue("delay", 300);
        app.send("trigger", trigger);
        // Nothing right after send shows the trigger waits for its 300 ms delay before running the
        // action.
        assertEquals(null, app.last("openMenu"));
        assertTrue(app.runUntil(() -> app.last("openMenu") != null));
        // A local action is handled in the app and never reaches the backend.
        app.runFor(200);
        assertEquals(Arrays.asList(), BackendHarness.scans(backend, ".openMenu"));
    }
}
