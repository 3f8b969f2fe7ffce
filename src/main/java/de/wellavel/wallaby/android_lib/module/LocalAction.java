/*
 * Turns scanned codes and named actions that begin with a dot into internal messages: scan reads
 * the code entry, action reads the name entry, and both pass the value to one shared check. The
 * part after the dot becomes the message name sent through the module manager, with either the
 * whole incoming data or its _payload dictionary as content.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * I handle local actions.
 */
public class LocalAction extends MessageModule {

    private static final String SCAN = "scan";
    private static final String POINT = ".";
    private static final String PAYLOAD = "_payload";
    private static final String NAME = "name";
    private static final String ACTION = "action";
    private static final String CODE = "code";

    public LocalAction(Application application, ModuleManager moduleManager, JsonData config) {
        super(application, moduleManager, config);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add(SCAN);
        keys.add(ACTION);
        return super.messageKeys(keys);
    }

    @Override
    public void message(String messageName, JsonData data) {
        if (messageName.equals(SCAN)) {
            handleScan(data);
        } else if (messageName.equals(ACTION)) {
            handleAction(data);
        }
    }

    private void handleScan(JsonData data) {
        String code = data.obtainNonEmptyStringWithPath(CODE);
        if (code.length() == 0) {
            Logging.missingParameter(CODE);
            return;
        }
        checkForAndHandleLocalAction(code, data);
    }

    private void handleAction(JsonData data) {
        String name = data.obtainNonEmptyStringWithPath(NAME);
        if (name.length() == 0) {
            Logging.missingParameter(NAME);
            return;
        }
        checkForAndHandleLocalAction(name, data);
    }

    private void checkForAndHandleLocalAction(String code, JsonData data) {
        // A lone dot or anything shorter leaves no message name after the dot is stripped, and
        // codes without a leading dot are not local actions; both cases are ignored silently.
        if (code.length() <= 1) {
            return;
        }

        if (!code.startsWith(POINT)) {
            return;
        }

        code = code.substring(1);
        // Example: {"name": ".reload", "_payload": {"x": 1}} sends reload with {"x": 1}; without
        // _payload the full data, including the name entry, is sent.
        JsonData payload = data.obtainDictionaryWithPath(PAYLOAD);
        if (payload == null) {
            // no magic desired
            moduleManager.sendMessage(code, data);
        } else {
            // extract payload
            moduleManager.sendMessage(code, payload);
        }
    }
}
