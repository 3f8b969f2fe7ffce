/*
 * Starts and stops a StandInBackend for the tests, builds the screen message it pushes to the app,
 * and filters the messages it has received. start parses the script, blocks until the backend's
 * listening latch opens, and turns each checked failure into an IllegalStateException, so a broken
 * script or a backend that never listens fails the test at once. showMedia and scans work only on
 * JSON objects, so tests can build and inspect messages without touching the app.
 */
package de.renrira.calfappgo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.backend.StandInBackend;

/**
 * The stand-in backend on the port that the shipped settings name.
 */
public final class BackendHarness {
    private BackendHarness() {
    }

    public static StandInBackend start(String script) {
        try {
            StandInBackend backend = new StandInBackend(8765, new JSONObject(script));
            backend.start();
            // Waits at most ten seconds. Failing here stops the test before the app is started
            // against a port where nothing listens.
            if (!backend.listening.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("stand-in backend did not start");
            }
            return backend;
        } catch (JSONException | InterruptedException e) {
            // Bad script JSON and an interrupted wait both end up as an unchecked exception, so
            // test methods need not declare them.
            throw new IllegalStateException(e);
        }
    }

    public static void stop(StandInBackend backend) {
        try {
            backend.stop(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when the exception is caught, so later
            // waits on this thread still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the media screen, whose media view shows the file at url.
     */
    public static void showMedia(StandInBackend backend, String url, String contentType, String cacheId) throws JSONException {
        JSONObject media = new JSONObject().put("url", url).put("content_type", contentType);
        // A null cacheId leaves the cacheID key out of the media object altogether.
        if (cacheId != null) {
            media.put("cacheID", cacheId);
        }
        // The message is named screen, and its payload names the screen under ui and carries the
        // media object under interaction.
        backend.sendToClients(new JSONObject().put("name", "screen").put("payload", new JSONObject()
                .put("ui", new JSONObject().put("name", "test_screen_media"))
                .put("interaction", new JSONObject().put("media", media))));
    }

    /**
     * The payloads of the scans received so far with the given code.
     */
    public static List<JSONObject> scans(StandInBackend backend, String code) {
        List<JSONObject> scans = new ArrayList<>();
        // Keeps received order. Messages with another name, with no payload object, or with a
        // different code are skipped.
        for (JSONObject message : backend.received) {
            JSONObject payload = message.optJSONObject("payload");
            if ("scan".equals(message.optString("name")) && payload != null && code.equals(payload.optString("code"))) {
                scans.add(payload);
            }
        }
        return scans;
    }
}
