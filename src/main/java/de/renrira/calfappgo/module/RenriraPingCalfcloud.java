/*
 * While the configured screen is shown, pings a host once a second and reports reachability in
 * windows of four pings. A window counts as reachable only if every ping in it succeeded. A report
 * writes {"reachable": value} to "_local.value" with "writeContext", then fires the configured
 * action with a fresh queue id. A report is skipped when its value equals the last one sent since
 * polling last restarted. "newContext" updates the current screen and restarts polling, pause
 * stops it, and resume restarts it for the same screen.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;

public class RenriraPingCalfcloud extends ActivityMessageModule {

    private CancelableTimer cancelableTimer;
    /**
     * Ticks counted in the current window; a report goes out on the tick that finds it at 3.
     */
    private int count;
    /**
     * True once a report has gone out since the last stop(); together with currentState it
     * suppresses repeated reports.
     */
    private boolean stateSend;
    /**
     * The result of the current window. It starts true, turns false on any failed ping, and is
     * reset to true after each report.
     */
    private boolean state;
    private final String host;
    private final String action;
    private final String screen;
    /**
     * The last reported value, reset to false on every new context.
     */
    private boolean currentState = false;
    private String currentScreen;

    private static final String NAME = "name";

    private static final String UI_NAME = "ui.name";
    private static final String QUEUE_ID = "queueId";

    public RenriraPingCalfcloud(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
        // Used when no "host" setting is given.
        this.host = settings.obtainNonEmptyStringWithPath("host", "heise.de");
        this.screen = settings.obtainStringWithPath("screen");
        this.action = settings.obtainStringWithPath("action");

        if (this.action == null || this.screen == null) {
            Logging.error("No action or no screen defined. Disable module");
            // The module is deregistered, but construction still completes with null action or
            // screen.
            moduleManager.deregisterModule(this);
        }
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("applicationPause");
        moduleMessageKeys.add("applicationResume");
        moduleMessageKeys.add("newContext");
        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        super.message(messagePath, data);
        if (messagePath.equals("applicationPause")) {
            handleApplicationPause();
        } else if (messagePath.equals("applicationResume")) {
            handleApplicationResume();
        } else if (messagePath.equals("newContext")) {
            handleNewContext(data);
        }
    }

    private void handleApplicationPause() {
        stop();
    }

    private void handleApplicationResume() {
        start();
    }

    private void handleNewContext(final JsonData data) {
        currentScreen = data.obtainNonEmptyStringWithPath(UI_NAME);
        // stop() also clears stateSend, so the first window after a context change is always
        // reported.
        currentState = false;
        start();
    }

    /**
     * Polls only on the configured screen; any other or missing screen stops polling. A timer
     * already running is cancelled and replaced.
     */
    private void start() {
        if (currentScreen == null
        || !currentScreen.equals(screen)) {
            stop();
            return;
        }
        // A running timer is replaced by a fresh one.
        stop();

        this.count = 0;
        this.state = true;
        cancelableTimer = new CancelableTimer();
        // The first tick runs at once and then every 1000 ms. Each ping runs on a separate thread
        // because isReachable can block for up to 5 seconds, so pings may overlap.
        cancelableTimer.schedule(new Runnable() {
            @Override
            public void run() {
                BaseApplication.runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean reachable = ping();
                        // Overlapping pings update the window one at a time.
                        synchronized (RenriraPingCalfcloud.this) {
                            if (state && !reachable) {
                                state = false;
                            }
                            // Worked example: ticks 1 to 3 raise count from 0 to 3, and tick 4
                            // finds 3 and reports. For pings ok, ok, fail, ok the report is false.
                            if (count >= 3) {
                                send(state);
                                count = 0;
                                state = true;
                            } else {
                                count += 1;
                            }
                        }
                    }
                });
            }
        }, 0L, 1000L);
    }

    /**
     * Resolves and probes the host with a 5000 ms timeout. Any IOException, including a host that
     * cannot be resolved, counts as unreachable.
     */
    private boolean ping() {
        try {
            return InetAddress.getByName(this.host).isReachable(5000);
        } catch (final IOException ignored) { }
        return false;
    }

    private void send(final boolean state) {
        // Example: windows true, true, false send true, skip the second, then send false.
        if (currentState == state && stateSend) {
            return;
        }

        stateSend = true;

        final JsonData stateData = new JsonData();
        stateData.writeValue("reachable", state);
        final JsonData contextData = new JsonData();
        contextData.writeValue("path", "_local.value");
        contextData.writeValue("value", stateData);
        // The context value is written before the action message is sent.
        moduleManager.sendMessage("writeContext", contextData);

        final JsonData actionData = new JsonData();
        actionData.writeValue(NAME, this.action);
        actionData.writeValue(QUEUE_ID, UUID.randomUUID().toString());
        moduleManager.sendMessage("action", actionData);

        currentState = state;
    }

    /**
     * stateSend is cleared even when no timer is running, so the next report after a restart
     * always goes out.
     */
    private void stop() {
        stateSend = false;
        if (cancelableTimer == null) {
            return;
        }
        cancelableTimer.cancel();
        cancelableTimer = null;
    }

}
