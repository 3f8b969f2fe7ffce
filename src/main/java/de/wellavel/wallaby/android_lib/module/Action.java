/*
 * Turns an "action" message into a "scan" message by looking up the named action in the last
 * context received through "newContext". Each entry of that action definition is copied into the
 * incoming _payload, and string values are first rendered as Mustache templates against the whole
 * context. The action name, current screen name and optional queue id are then added before
 * sending. A context must arrive before any action can be handled; until then actions are only
 * logged as errors, and unknown action names produce an "actionNotFound" message instead.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import com.samskivert.mustache.Mustache;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataCollector;
import de.wellavel.wallaby.android_lib.json.JsonDataFormatter;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Action extends MessageModule {
    private static final String NAME = "name";
    private static final String QUEUE_ID = "queueId";
    private static final String INTERACTION_NAME = "interactionName";
    private static final String UI_NAME = "ui.name";
    private static final String ACTION_POINT = "action.";
    private static final String INTERACTION = "interaction";
    private static final String _LOCAL_INTERACTION = "_local.interaction";
    private static final String _LOCAL_INTERACTION_NAME = "_local.interactionName";
    private static final String _PAYLOAD = "_payload";
    private static final String _SCREEN = "_screen";
    /**
     * Last context from a "newContext" message, replaced wholesale each time; it is both the
     * source of the action definitions and the data that templates render against.
     */
    private JsonData wallabyContext;
    /**
     * Mustache compiler that reads template variables out of JsonData and formats values with
     * JsonDataFormatter, so templates can address context entries directly.
     */
    private Mustache.Compiler compiler = Mustache.compiler().withCollector(new JsonDataCollector()).withFormatter(new JsonDataFormatter());

    public Action(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("action");
        messageKeys.add("newContext");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("newContext")) {
            handleNewContext(msg);
        } else if (key.equals("action")) {
            handleAction(msg);
        }
    }

    private void handleNewContext(JsonData msg) {
        wallabyContext = msg;
    }

    private void handleAction(JsonData msg) {
        // The name is mandatory; an empty result is treated as missing and the action is dropped.
        String actionName = msg.obtainNonEmptyStringWithPath(NAME);
        if (actionName.length() == 0) {
            Logging.missingParameter(NAME);
        } else if (wallabyContext == null) {
            Logging.error("No wallaby context not available");
        } else {
            handleAction(actionName, msg.obtainStringWithPath(INTERACTION_NAME), msg.obtainDictionaryWithPath(INTERACTION), msg.obtainNonEmptyDictionaryWithPath(_PAYLOAD), msg.obtainStringWithPath(QUEUE_ID));
        }
    }

    private void handleAction(String actionName, String interactionName, JsonData interaction, JsonData _payload, String jobId) {
        // Definitions live under "action." plus the name, so an action called "save" is looked up
        // at the path action.save in the context.
        JsonData action = wallabyContext.obtainDictionaryWithPath(ACTION_POINT + actionName);
        if (action == null) {
            Logging.warn("Could not find action: \"" + actionName + "\"");
            JsonData actionNotFoundMessage = new JsonData();
            actionNotFoundMessage.writeValue(NAME, actionName);
            moduleManager.sendMessage("actionNotFound", actionNotFoundMessage);
        } else {
            // copy/render action into _payload
            Iterator<Map.Entry<String, Object>> iterator = action.iterator();
            if (iterator == null) {
                Logging.error("Iterator of action is 'null'.");
            } else {
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    String key = next.getKey();
                    Object val = next.getValue();

                    // Non-string values such as numbers or nested dictionaries are copied
                    // unchanged; only strings go through the template engine, and each one is
                    // compiled anew on every action.
                    if (!(val instanceof String)) {
                        _payload.writeValue(key, val);
                    } else {
                        _payload.writeValue(key, JsonDataFormatter.replaceJsonParts(compiler.compile((String) val).execute(wallabyContext)));
                    }
                }
                // Written after the loop, so these keys override any entries of the same name from
                // the action definition.
                _payload.writeValue(NAME, actionName);
                _payload.writeValue(_SCREEN, wallabyContext.obtainNonEmptyStringWithPath(UI_NAME));
                // The queue id is added only when the incoming message carried one.
                if (jobId != null) {
                    _payload.writeValue(QUEUE_ID, jobId);
                }
                moduleManager.sendMessage("scan", _payload);
            }
        }
    }
}
