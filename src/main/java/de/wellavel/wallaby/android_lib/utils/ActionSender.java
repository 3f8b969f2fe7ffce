/*
 * Builds JSON action messages and hands them to the module manager under the "action" type. Each
 * message holds the action name and, on request, a queue id. The payload variants first send a
 * "writeContext" message with a path and a value, and send the action after it. The path is either
 * the fixed "_local.value" or one the caller gives.
 */
package de.wellavel.wallaby.android_lib.utils;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.UUID;

public class ActionSender {
    private static final String LOCAL_VALUE = "_local.value";

    private static final String NAME = "name";
    private static final String QUEUE_ID = "queueId";

    /**
     * Created on the first call with createQueueId true and reused for the life of this object, so
     * all queued actions from one sender share it. Calls with false leave it untouched and send no
     * queueId.
     */
    private String queueId;

    public void sendActionMessage(String name, boolean createQueueId) {
        JsonData sendJsonData = new JsonData();
        sendJsonData.writeValue(NAME, name);
        if (createQueueId) {
            if (queueId == null) {
                queueId = UUID.randomUUID().toString();
            }
            sendJsonData.writeValue(QUEUE_ID, queueId);
        }

        BaseApplication.obtainModuleManager().sendMessage("action", sendJsonData);
    }

    public void sendActionWithPayloadMessage(String name, Object payload, boolean createQueueId) {
        JsonData sendJsonData = new JsonData();
        sendJsonData.writeValue(NAME, name);
        if (createQueueId) {
            if (queueId == null) {
                queueId = UUID.randomUUID().toString();
            }
            sendJsonData.writeValue(QUEUE_ID, queueId);
        }

        JsonData valueData = new JsonData();
        valueData.writeValue("path", LOCAL_VALUE);
        valueData.writeValue("value", payload);

        // Sent ahead of the action, so the two messages leave in that order. The payload travels
        // under its own path, not inside the action message.
        BaseApplication.obtainModuleManager().sendMessage("writeContext", valueData);
        BaseApplication.obtainModuleManager().sendMessage("action", sendJsonData);
    }


    public void sendActionWithPayloadMessage(String name, Object payload, String path, boolean createQueueId) {
        JsonData sendJsonData = new JsonData();
        sendJsonData.writeValue(NAME, name);
        if (createQueueId) {
            if (queueId == null) {
                queueId = UUID.randomUUID().toString();
            }
            sendJsonData.writeValue(QUEUE_ID, queueId);
        }

        JsonData valueData = new JsonData();
        valueData.writeValue("path", path);
        valueData.writeValue("value", payload);

        BaseApplication.obtainModuleManager().sendMessage("writeContext", valueData);
        BaseApplication.obtainModuleManager().sendMessage("action", sendJsonData);
    }
}
