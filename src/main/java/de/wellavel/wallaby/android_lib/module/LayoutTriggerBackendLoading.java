package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutTrigger;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;

import java.util.Set;

/**
 * Show/remove a backend loading overlay based on backend request and response messages.
 * The overlay is only shown after a configurable timeout, so short requests don't show it at all.
 */
public class LayoutTriggerBackendLoading extends LayoutTrigger {

    private static final int DEFAULT_TIMEOUT = 300;

    private static final String UI_BACKEND_STATUS = "layout_trigger_backend_loading";
    private static final String TIMEOUT = "timeout";
    private static final String REMOVE_ON_LAYOUT_IS_SHOWN = "removeOnLayoutIsShown";
    private static final String TYPE = "type";
    private static final String UPDATE = "update";
    private static final String FETCH = "fetch";

    /**
     * The layout is ready.
     */
    private boolean activated = false;

    private final int timeout;

    /**
     * Layout is removed as soon as the signal layout is shown from frontend has arrived at the app.
     * Otherwise the layout will be removed as soon as the backend response is received.
     */
    private boolean removeOnLayoutIsShown = false;

    /**
     * A timer to delay showing the overlay by the timeout given via configuration.
     */
    private CancelableTimer timer = new CancelableTimer();

    public LayoutTriggerBackendLoading(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
        // Delay before the overlay appears, 300 unless the config gives a non-empty number. It is
        // final, so a changed config needs a new instance.
        timeout = config.obtainNonEmptyNumberWithPath(TIMEOUT, DEFAULT_TIMEOUT).intValue();
        removeOnLayoutIsShown = config.obtainNonEmptyBooleanWithPath(REMOVE_ON_LAYOUT_IS_SHOWN, false);
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return Resources.obtainOverwritableLayoutId(UI_BACKEND_STATUS, R.layout.__default__layout_trigger_backend_loading);
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.trigger_backend_loading;
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("backendRequestSent");
        keys.add("backendResponseReceived");
        keys.add("backendRequestSentFailed");
        keys.add("layoutReady");
        keys.add("layoutIsShown");
        keys.add("screen");

        return super.messageKeys(keys);
    }

    @Override
    public void message(String messageName, JsonData data) {
        // Runs before the branches below, so the base class sees every message, including fetch
        // requests that return early.
        super.message(messageName, data);

        if (messageName.equals("backendRequestSent")) {
            String type = data.obtainNonEmptyStringWithPath(TYPE);

            // fetch requests don't show the loader, so the user can keep interacting with the app
            if (type.equals(FETCH)) {
                return;
            }

            handleBackendRequestSent();
        } else if (messageName.equals("backendRequestSentFailed")) {
            // No response follows a failed send.
            handleBackendResponseReceived();
        } else if (messageName.equals("layoutReady")) {
            // Until the first layoutReady both handlers return at once, so requests sent earlier
            // never show the overlay and nothing is removed.
            activated = true;
        } else if (messageName.equals("layoutIsShown")) {
            // as long as the final layout is not shown
            // the overlay should still be visible
            if (removeOnLayoutIsShown) {
                handleBackendResponseReceived();
            }
        } else if (messageName.equals("screen")) {
            // only remove on layout.update
            if (data.obtainNonEmptyBooleanWithPath(UPDATE, false)) {
                handleBackendResponseReceived();
            }
        } else if (messageName.equals("backendResponseReceived")) {
            // With removeOnLayoutIsShown the response alone is ignored, and the overlay stays
            // until layoutIsShown or a screen update arrives.
            if (!removeOnLayoutIsShown) {
                handleBackendResponseReceived();
            }
        }
    }

    /**
     * Starts the delayed show. Requests in a row share one pending timer, so the delay counts from
     * the first of them, not the last.
     */
    protected void handleBackendRequestSent() {
        if (!activated) {
            return;
        }

        // the loading element is already about to be shown
        if (timer.isScheduled()) {
            return;
        }

        timer.schedule(new Runnable() {

            @Override
            public void run() {
                showElement();
            }
        }, timeout);
    }

    protected void handleBackendResponseReceived() {
        if (!activated) {
            return;
        }

        // no matter if it was scheduled or not -> cancel
        timer.cancel();
        // Called even when the timer had not fired yet, e.g. a response arriving within the
        // timeout.
        removeElement();
    }

}
