/*
 * Sends an action message after an optional delay, in answer to a trigger message. The
 * one-argument handleTrigger checks the delay and the action name. The three-argument one then
 * schedules a one-shot task on a new CancelableTimer. When the task fires, it builds the action
 * message from the action name, the whole trigger data and a fresh copy of its payload, and sends
 * it through moduleManager.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;
import java.util.TimerTask;

import org.json.JSONException;

public class Trigger extends MessageModule {
    /**
     * Keys of the outgoing action message: _local carries the original trigger data and _payload
     * the copied payload.
     */
    private static final String _LOCAL = "_local";
    private static final String _PAYLOAD = "_payload";
    private static final String ACTION = "action";
    private static final String NAME = "name";
    private static final String PAYLOAD = "payload";
    private static final String DELAY = "delay";

    public Trigger(Application application, ModuleManager moduleManager, JsonData configuration) {
        super(application, moduleManager, configuration);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("trigger");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String name, JsonData data) {
        if(name.equals("trigger")) {
            handleTrigger(data);
        }
    }

    private void handleTrigger(JsonData data) {
        // A missing delay defaults to 0; the value is passed unchanged to
        // CancelableTimer.schedule.
        long delay = data.obtainNonEmptyNumberWithPath(DELAY, 0).longValue();

        // A negative delay is logged and the trigger dropped instead of being scheduled.
        if(delay < 0) {
            Logging.info("Skip trigger... delay is negative.");
            return;
        }

        String action = data.obtainNonEmptyStringWithPath(ACTION);
        // An empty action is treated as missing: it is logged and nothing is scheduled.
        if(action.length() == 0) {
            Logging.missingParameter(ACTION);
            return;
        }

        handleTrigger(data, action, delay);
    }

    /**
     * Creates a new timer for each trigger; nothing here keeps a reference to it, so the task
     * cannot be cancelled from this class.
     */
    private void handleTrigger(JsonData data, final String action, long delay) {
        CancelableTimer timer = new CancelableTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                JsonData payloadCopy = null;
                try {
                    // The payload is rebuilt from its string form when the task fires, so the
                    // message gets a new JsonData; if parsing throws, the stack trace is printed
                    // and payloadCopy stays null.
                    payloadCopy = new JsonData(data.obtainNonEmptyDictionaryWithPath(PAYLOAD).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonData message = new JsonData();
                message.writeValue(NAME, action);
                // data is the object captured at scheduling time, read when the task runs, not
                // when it was scheduled.
                message.writeValue(_LOCAL, data);
                message.writeValue(_PAYLOAD, payloadCopy);
                moduleManager.sendMessage("action", message);
            }
        };
        timer.schedule(task, delay);
    }
}
