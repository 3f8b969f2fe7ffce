package de.wellavel.wallaby.android_lib.module.logic.backend;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.interfaces.IDeviceInfoProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wallaby backend
 */
public abstract class WallabyBackend extends MessageModule {

    protected static final String CODE = "code";

    private static final String ACTION_REFRESH = "action/refresh";
    private static final String RECONFIGURE_SCREEN = "reconfigureScreen";
    private static final String ALLOW_ONLY_ONE_ACTION = "allowOnlyOneAction";

    protected static final String DATA = "data";
    private static final String EVENTS_DONE = "events-done";
    private static final String END = "end";

    protected static final String SCAN = "scan";

    private static final String ARGS = "args";

    protected static final String DEVICE_ID_PREFIX = "&edid=";
    protected static final String AUTH_TOKEN_PREFIX = "&authToken=";
    protected static final String EMBEDDED = "?embedded=android";

    private static final String POINT = ".";

    private static final String authenticationTokenJsonKey = "authToken";
    private static final String authenticationTokenKey = "authenticationTokenKey";

    private static final String QUEUE_ID = "queueId";

    private static final String EDID = "edid";

    // _deviceUUID is the same as edid
    private static final String APP_VERSION = "_appVersion";
    private static final String DEVICE_CLASS = "_deviceClass";
    private static final String DEVICE_SIZE = "_deviceSize";
    private static final String DEVICE_UUID = "_deviceUUID";
    private static final String DEVICE_TYPE = "_deviceType";
    private static final String CLIENT = "_client";
    private static final String API_VERSION = "_apiVersion";
    /**
     * Sent as _apiVersion with every scan payload.
     */
    private static final int API_VERSION_NUMBER = 5;
    private static final String ANDROID = "android";

    private static final String EN = "en";

    private String overwriteLanguage;
    protected String fallbackLanguage;

    private JsonData args;

    private boolean reconfigureScreen;
    private boolean allowOnlyOneAction;
    private String authenticationToken = null;

    // begin of anti flooding stuff

    /**
     * Set while a sent message is waiting for its end message.
     */
    private boolean awaitingEndMessage = false;

    /**
     * Main queue, in order. The head stays queued until its send is confirmed or rejected.
     */
    private ConcurrentLinkedQueue<JsonData> messageToSendQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds queue ids only. Their payloads live in messageToSendAsyncPayloads, where the newest
     * payload per id wins.
     */
    private ConcurrentLinkedQueue<String> messageToSendLowPriorityQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentHashMap<String, JsonData> messageToSendAsyncPayloads = new ConcurrentHashMap<>();
    /**
     * Guards the check-and-set of awaitingEndMessage together with taking the next message.
     */
    private ReentrantLock sendMessageLock = new ReentrantLock();

    // end of anti flooding stuff

    /**
     * Constructor
     */
    public WallabyBackend(Application application, ModuleManager moduleManager, JsonData config) {
        super(application, moduleManager, config);
        // Both flags default to false. The fallback language defaults to "en".
        reconfigureScreen = config.obtainNonEmptyBooleanWithPath(RECONFIGURE_SCREEN, false);
        allowOnlyOneAction = config.obtainNonEmptyBooleanWithPath(ALLOW_ONLY_ONE_ACTION, false);
        fallbackLanguage = config.obtainNonEmptyStringWithPath("fallbackLanguage", EN);
        // May be null. obtainLanguageString then falls back to the device locale.
        overwriteLanguage = config.obtainStringWithPath("overwriteLanguage");
        args = config.obtainDictionaryWithPath("args");
    }

    /**
     * Getter authtoken
     */
    protected String getAuthenticationToken() {
        // Get authtoken initially from file system
        if (authenticationToken == null) {
            // Read lazily and cached. If nothing is stored, the file is read again on the next
            // call.
            authenticationToken = BaseApplication.getFileHandler().readContent(authenticationTokenKey, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
        }

        return authenticationToken;
    }

    /**
     * Message call back.
     */
    @Override
    public void message(final String name, final JsonData payload) {

        if (name.equals(SCAN)) {

            final String code = payload.obtainNonEmptyStringWithPath(CODE);

            // Handle event codes, which start with an point.
            if (code.startsWith(POINT)) {
                // Event code starts with an point. Do no handling.
                return;
            }

            // "data" is sent at once, bypassing both queues and the end-message gating.
            if (code.equals(DATA)) {
                // Send data when code is data and no plain path.
                sendMessage(SCAN, addScanStandardArguments(payload));

            } else {

                // Add jsonData as message to queue.
                addMessageToSendQueue(addScanStandardArguments(payload));

                // Sends only if no earlier message is still waiting for its end message.
                workNextMessageFromQueue();
            }

        } else if (name.equals("prepareReconfigureScreen")) {

            // With reconfigureScreen, a refresh scan goes to the backend. Otherwise the
            // reconfigureScreen message is sent locally right away.
            if (reconfigureScreen) {
                JsonData reconfiguredPayload = new JsonData();
                reconfiguredPayload.writeValue(CODE, ACTION_REFRESH);
                sendMessage(SCAN, reconfiguredPayload);
            } else {
                moduleManager.sendMessage("reconfigureScreen");
            }

        } else if (name.equals("connected")) {

            // A new connection retries whatever is still queued.
            workNextMessageFromQueue();

        } else if (name.equals("interactionValueUpdate")) {

            moduleManager.sendMessage("backendResponseReceived");

        } else if (name.equals("backendEmptyQueue")) {

            // Clear the queue and set awaitingEndMessage to false
            messageToSendQueue.clear();
            // Only the main queue is cleared. Low-priority ids and their payloads remain.
            awaitingEndMessage = false;

        }

    }

    /**
     * Convenience overload. Failures are only logged.
     */
    public void sendMessage(String messageName, JsonData jsonData) {

        sendMessage(messageName, jsonData, new ISentConfirmationReceiver() {

            @Override
            public void sent(boolean sentSuccessfully) {
                if (!sentSuccessfully) {
                    Logging.error("Could not send message.");
                }
            }

            @Override
            public void error() {
                Logging.error("Invalid message.");
            }

        });

    }

    public abstract void sendMessage(final String messageName, final JsonData jsonData, final ISentConfirmationReceiver receiver);

    /**
     * Message keys call back
     */
    @Override
    public Set<String> messageKeys(Set<String> keys) {

        keys.add("connected");
        keys.add("prepareReconfigureScreen");

        keys.add(SCAN);
        keys.add("interactionValueUpdate");

        keys.add("backendEmptyQueue");

        return super.messageKeys(keys);
    }

    /**
     * Work next task in queue if possible
     */
    private void workNextMessageFromQueue() {

        // Waits while a pass on another thread holds the lock, so no pass is lost. The flag is
        // checked and set under the lock together with taking the next message, so a scan queued
        // meanwhile is taken by its own pass. The lock is not held while the message is sent.
        sendMessageLock.lock();
        final JsonData messageToSend;
        try {

            if (awaitingEndMessage) {
                return;
            }

            // Get next unhandled incoming message
            // The main queue has priority. Low-priority payloads go out only when it is empty.
            if (messageToSendQueue.isEmpty()) {
                String queueId = messageToSendLowPriorityQueue.poll();
                if (queueId == null) {
                    return;
                }

                // Removing the payload lets a later message with the same id be queued again as
                // new.
                messageToSend = messageToSendAsyncPayloads.remove(queueId);
            } else {
                // Peek, not poll: the message stays at the head until the callback removes it.
                messageToSend = messageToSendQueue.peek();
            }

            // Covers a null payload in the map.
            if (messageToSend == null) {
                // No message exists.
                return;
            }

            // Set before sending, so further calls send nothing until an end or
            // backendEmptyQueue message clears it.
            awaitingEndMessage = true;

        } finally {
            sendMessageLock.unlock();
        }

        sendMessage(SCAN, messageToSend, new ISentConfirmationReceiver() {
            @Override
            public void sent(boolean sentSuccessfully) {

                // On an unsuccessful send, the message stays queued and awaitingEndMessage is
                // cleared, so the next connection or scan sends it again.
                if (!sentSuccessfully) {
                    awaitingEndMessage = false;
                } else {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("[#==>] Send message: \"" + messageToSend.obtainNonEmptyStringWithPath("name") + "\"");
                        Logging.debug("[#==>] Payload: " + messageToSend.toString());
                    }

                    // Remove message from queue; a low-priority message is not in it.
                    messageToSendQueue.remove(messageToSend);

                    // Sent at once, not posted to the UI thread, so it is handled before the
                    // answer to this message.
                    moduleManager.sendMessage("backendRequestSent", messageToSend);
                }

            }

            @Override
            public void error() {

                // The invalid message is removed so it cannot block the queue head.
                Logging.error("Invalid message. Remove message from queue.");

                // Remove message from queue; a low-priority message is not in it.
                messageToSendQueue.remove(messageToSend);

                WallabyApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleManager.sendMessage("backendRequestSentFailed");
                    }
                });

                // No end message follows an invalid message, so the next one is sent now.
                awaitingEndMessage = false;
                workNextMessageFromQueue();


            }

        });
    }

    /**
     * Adds a message to queue. Messages with a queue id replace a pending payload with the same id.
     *
     * @param messageJsonData The Message
     */
    private void addMessageToSendQueue(JsonData messageJsonData) {
        // Messages sharing a queueId coalesce. If A1 and then A2 arrive with the same id, one id
        // is queued and A2 is sent.
        String queueId = messageJsonData.obtainStringWithPath(QUEUE_ID);
        if (queueId == null) {
            messageToSendQueue.add(messageJsonData);
        } else {
            // put returns the earlier payload. A non-null result means the id is already queued,
            // so only the payload is replaced and its place is kept.
            JsonData previousPayload = messageToSendAsyncPayloads.put(queueId, messageJsonData);
            if (previousPayload == null) {
                // was not in map
                messageToSendLowPriorityQueue.add(queueId);
            }
        }
    }

    /**
     * Adds standard arguments to scan message
     */
    protected JsonData addScanStandardArguments(final JsonData jsonData) {

        // Add device class
        IDeviceInfoProvider deviceInfoProvider = (IDeviceInfoProvider) moduleManager.obtainMessageModule(IDeviceInfoProvider.class);
        // A missing provider only warns. The payload is sent without those two keys.
        if (deviceInfoProvider == null) {
            Logging.warn("Could not add parameters: '_deviceClass' and '_deviceSize'.");
        } else {
            jsonData.writeValue(DEVICE_CLASS, deviceInfoProvider.obtainDeviceClass());

            // Device size is a data object.
            jsonData.writeValue(DEVICE_SIZE, deviceInfoProvider.obtainDeviceSize());
        }

        // Add device UUID
        jsonData.writeValue(EDID, BaseApplication.obtainDeviceId());
        // The device id is written under both keys.
        jsonData.writeValue(DEVICE_UUID, BaseApplication.obtainDeviceId());

        // Add device type
        jsonData.writeValue(DEVICE_TYPE, ANDROID);

        // Add app version
        jsonData.writeValue(APP_VERSION, BaseApplication.obtainAppVersionName(application));

        // Add wallaby client name
        jsonData.writeValue(CLIENT, ANDROID);

        // Add API Version
        jsonData.writeValue(API_VERSION, API_VERSION_NUMBER);

        // Add custom args to payload
        if (args != null) {

            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Merge custom args to payload");
            }

            try {
                // A failed merge is only logged. The payload still goes out without the custom
                // args.
                jsonData.merge(args);
            } catch (Exception e) {
                Logging.error("Merge custom args to payload failed: " + e.getMessage());
            }

        }

        // Add authentication token (only if available)
        String authenticationToken = getAuthenticationToken();

        // Added only when a token is cached or stored.
        if (authenticationToken != null) {

            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Write authentication token to payload");
            }

            jsonData.writeValue(authenticationTokenJsonKey, authenticationToken);

        }

        // Returns the same object, modified in place.
        return jsonData;
    }

    /**
     * Handle backend message
     */
    protected void handleBackendMessage(final String name, final JsonData payload) {

        if (name.equals(EVENTS_DONE)) {
            moduleManager.sendMessage("backendResponseReceived");
        } else if (name.equals(END)) {

            if (Logging.hasDebugLogLevel()) {
                Logging.debug("End message received.");
            }

            // With allowOnlyOneAction, every end message discards all pending main-queue messages.
            if (allowOnlyOneAction) {
                messageToSendQueue.clear();
            }

            // Must be cleared before the next pass, or workNextMessageFromQueue would return at
            // once.
            awaitingEndMessage = false;

            workNextMessageFromQueue();

            moduleManager.sendMessage("backendResponseReceived");
        }

        // Any backend message may carry a new token, which replaces the cached and stored one.
        if (payload != null) {
            saveAuthenticationToken(payload);
        }

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("[<==#] Receive message: \"" + name + "\"");
            Logging.debug("[<==#] Payload: " + payload);
        }

        // Every backend message is forwarded under its own name, including events-done and end.
        moduleManager.sendMessage(name, payload);
    }

    /**
     * Deletes an possible stored authtoken.
     */
    protected void deleteAuthenticationToken() {

        FileHandler fileHandler = BaseApplication.getFileHandler();
        boolean deleted = fileHandler.delete(authenticationTokenKey, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
        authenticationToken = null;

        if (deleted) {
            // Deleted success
            Logging.info("Authentication token deleted.");
        } else {
            // Failed to delete entry
            Logging.error("Could not delete authentication token");
        }

    }

    /**
     * If there is an authentication token in the request, save it to the filesystem
     */
    protected void saveAuthenticationToken(JsonData jsonData) {

        String authenticationToken = jsonData.obtainStringWithPath(authenticationTokenJsonKey);

        if (authenticationToken != null) {

            this.authenticationToken = authenticationToken;

            boolean writeSuccess = BaseApplication.getFileHandler().write(authenticationToken, authenticationTokenKey, FileHandler.WALLABY_LIB | FileHandler.PRIVATES, FileHandler.TOUCH);

            if (!writeSuccess) {
                // Failed to write to File
                Logging.error("Could not write authentication token.");
                // Failing to persist the token closes the app.
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode23);
            }

        }

    }

    /**
     * Getter language string
     */
    protected String obtainLanguageString() {
        if (overwriteLanguage != null) {
            return overwriteLanguage;
        } else {
            // The device language is lowercased. fallbackLanguage is not applied here.
            return application.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        }
    }

}
