/*
 * Re-dispatches generic "event" messages: the message's "type" becomes the key of a new message
 * and its "args" dictionary becomes that message's payload. For example, an event with type "tick"
 * and some args is sent on as a "tick" message carrying those args. Messages without a type or
 * without args are logged as missing parameters and dropped.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class Event extends MessageModule {
    private static final String TYPE = "type";
    private static final String ARGS = "args";

    public Event(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("event");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("event")) {
            handleEvent(msg);
        }
    }

    private void handleEvent(JsonData msg) {
        String type = msg.obtainNonEmptyStringWithPath(TYPE);
        if (type.length() == 0) {
            Logging.missingParameter(TYPE);
        } else {
            // Unlike type, args is read as a direct key rather than a path, and it must be a
            // dictionary.
            JsonData args = msg.obtainDictionary(ARGS);
            if (args == null) {
                Logging.missingParameter(ARGS);
            } else {
                handleEvent(type, args);
            }
        }
    }

    private void handleEvent(String type, JsonData args) {
        moduleManager.sendMessage(type, args);
    }
}
