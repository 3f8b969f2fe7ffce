/*
 * Keeps one WebSocket connection to the configured ws or wss URL while the app is resumed. It
 * forwards each received text frame to the module manager and sends "websocketLightSend" payloads
 * out as text. Resume connects, while pause (unless disabled), destroy and unload disconnect. The
 * disconnectCalled flag ties these together: connect clears it, disconnect sets it, and the
 * reconnect timer checks it both when scheduling and when firing, so a lost link is retried every
 * reconnectionInterval until a disconnect is requested. State changes are broadcast as
 * "connected", "disconnected" and "connectionError".
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebSocketLight extends MessageModule {
    private static final String URL = "url";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String RECONNECTION_INTERVAL = "reconnectionInterval";
    private static final String DISCONNECT_ON_PAUSE = "disconnectOnPause";
    /**
     * These are the defaults for the reconnect timer delay and for the factory's connection
     * timeout; settings can override both.
     */
    private static final int DEFAULT_RECONNECTION_INTERVAL = 2000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 4000;
    private static final boolean DEFAULT_DISCONNECT_ON_PAUSE = true;

    private final int reconnectionInterval;
    private final int connectionTimeout;
    private final String webSocketAddress;
    private com.neovisionaries.ws.client.WebSocket webSocket;
    // Set to true once the disconnect message was sent to prevent multiple disconnect messages
    private boolean disconnectedMessageSend = false;
    // True as long as no connection is wanted; prevents reconnects. It starts true, so nothing
    // reconnects before the first connect, which only happens on "applicationResume".
    private boolean disconnectCalled = true;
    CancelableTimer reconnectionTimer = new CancelableTimer();
    private boolean disconnectOnPause;

    public WebSocketLight(Application application, ModuleManager moduleManager, JsonData settings) throws InvalidModuleSettingsException {
        super(application, moduleManager, settings);
        this.connectionTimeout = settings.obtainNonEmptyNumberWithPath(CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT).intValue();
        this.reconnectionInterval = settings.obtainNonEmptyNumberWithPath(RECONNECTION_INTERVAL, DEFAULT_RECONNECTION_INTERVAL).intValue();
        this.webSocketAddress = settings.obtainStringWithPath(URL);
        this.disconnectOnPause = settings.obtainNonEmptyBooleanWithPath(DISCONNECT_ON_PAUSE, DEFAULT_DISCONNECT_ON_PAUSE);


        if (this.webSocketAddress == null || !this.webSocketAddress.matches("(wss|ws|WSS|WS)://([a-zA-Z0-9]+(.)?)+(:\\d*)?(/?|(/[a-zA-Z0-9]+)*)$")) {
            throw new InvalidModuleSettingsException("Invalid url defined: " + this.webSocketAddress);
        }
    }

    /**
     * Runs under the same lock as connect and disconnect. When no socket is open, the message is
     * dropped and no success message is sent.
     */
    public void sendMessage(JsonData message) {
        synchronized (this) {
            if (this.hasConnection()) {
                this.webSocket.sendText(message.toString());
                moduleManager.sendMessage("websocketLightSendSuccess");
            }
        }
    }

    private boolean hasConnection() {
        // The field is read once into a local, so the null check and isOpen act on the same
        // object.
        com.neovisionaries.ws.client.WebSocket webSocket = this.webSocket;
        if (webSocket == null) {
            return false;
        }
        return webSocket.isOpen();
    }

    /**
     * disconnectCalled is cleared first, so reconnects are enabled even when the early return
     * below finds a socket already open.
     */
    private void connect() {
        synchronized (this) {
            this.disconnectCalled = false;

            if (hasConnection()) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.error("Already connected. Abort.");
                }
                return;
            }

            // initWebSocket assigns the field itself and also returns it; a null result closes the
            // app with an error code.
            this.webSocket = this.initWebSocket();
            if (this.webSocket == null) {
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode42);
            }
            Logging.info("Web sockets connects to: " + this.webSocketAddress);
            // connect() blocks, so it runs off the calling thread. A failure goes through the
            // disconnect handling, which schedules the retry. The socket is taken here, since a
            // disconnect in between nulls the field.
            final com.neovisionaries.ws.client.WebSocket socket = this.webSocket;
            WallabyApplication.runOnThread(new Runnable() {
                public void run() {
                    try {
                        socket.connect();
                    } catch (WebSocketException ex) {
                        WebSocketLight.this.handleDisconnected();
                        WebSocketLight.this.reconnect();
                    }
                }
            });
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("applicationPause");
        messageKeys.add("applicationDestroy");
        messageKeys.add("applicationResume");
        messageKeys.add("websocketLightSend");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData message) {
        // Pause disconnects only when disconnectOnPause is set, which is the default; destroy
        // always disconnects.
        if (key.equals("applicationPause")) {
            if(this.disconnectOnPause) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.error("Application Pause. Disconnect.");
                }
                disconnect();
            }
        } else if(key.equals("applicationDestroy")) {
            disconnect();
        } else if (key.equals("applicationResume")) {
            // connect is posted to the UI thread rather than run on the caller's thread, but the
            // blocking socket connect inside it still runs on a worker thread.
            WallabyApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Just call connect. It will be checked if there is already a connection.
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Application Resume. Check if reconnect is necessary...");
                    }
                    connect();
                }
            });
        } else if (key.equals("websocketLightSend")) {
            sendMessage(message);
        }
    }

    @Override
    public void unload() {
        this.disconnect();
    }

    /**
     * Setting disconnectCalled stops pending and future reconnects. Nulling the field makes the
     * next connect build a fresh socket instead of recreating this one.
     */
    private void disconnect() {
        synchronized (this) {
            this.disconnectCalled = true;
            if (this.webSocket != null) {
                this.webSocket.disconnect();
                this.webSocket = null;
            }
        }
    }

    /**
     * A null field means either the first connect or one after disconnect, so a new socket is
     * created and given the listeners. A non-null field here is a socket that is not open, for
     * example after a failed connect, and it is replaced via recreate; listeners are added only in
     * the first branch.
     */
    private com.neovisionaries.ws.client.WebSocket initWebSocket() {
        WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(this.connectionTimeout);
        if (this.webSocket == null) {
            try {
                this.webSocket = factory.createSocket(this.webSocketAddress);
                this.addConnectionListeners(this.webSocket);
            } catch (IOException e) {
                Logging.error("Could not initialize websocket...");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode17);
            }
        } else {
            try {
                // WebSocket closes itself after a close+disconnect. Therefore a new instance has to be created.
                this.webSocket = webSocket.recreate();
            } catch (IOException e) {
                Logging.error("Could not recreate websocket...");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode17);
            }
        }
        return this.webSocket;
    }

    private void addConnectionListeners(com.neovisionaries.ws.client.WebSocket webSocket) {
        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket websocket, Map<String, List<String>> headers)
                    throws Exception {
                handleConnected();
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket, WebSocketException exception)
                    throws Exception {
                handleConnectError();
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket,
                                       WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer)
                    throws Exception {
                handleDisconnected();
            }

            // A text message arrived from the server.
            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String message) throws Exception {
                // The raw text is passed to the same sendMessage(String) used elsewhere here for
                // key-only messages, so the server's text is handed over as-is.
                moduleManager.sendMessage(message);


            }

            private void handleConnectError() {
                Logging.error("Connection error.");
                WebSocketLight.this.moduleManager.sendMessage("connectionError");
                // handleDisconnected schedules the reconnect.
                handleDisconnected();
            }

            // Clearing the flag lets the next connection loss send "disconnected" again; the
            // "connected" broadcast itself is posted to the UI thread.
            private void handleConnected() {
                disconnectedMessageSend = false;
                WallabyApplication.runOnUIThread(new Runnable() {
                    public void run() {
                        WebSocketLight.this.moduleManager.sendMessage("connected");
                    }
                });
            }
        });
    }

    /**
     * Repeated losses without a successful connect in between send "disconnected" only once, yet
     * each loss still asks for a reconnect.
     */
    private void handleDisconnected() {
        Logging.error("Disconnected from server.");
        // Prevent multiple disconnects
        if (!disconnectedMessageSend) {
            moduleManager.sendMessage("disconnected");
            disconnectedMessageSend = true;
        }
        reconnect();
    }

    private void reconnect() {
        // Do not reconnect if disconnect has been called.
        if (this.disconnectCalled) {
            return;
        }
        // The flag is checked again when the timer fires, because disconnect may have been called
        // during the delay; in that case the timer is cancelled instead of connecting.
        reconnectionTimer.schedule(new Runnable() {
            @Override
            public void run() {
                if (disconnectCalled) {
                    reconnectionTimer.cancel();
                } else {
                    Logging.info("Try to reconnect...");
                    connect();
                }
            }
        }, this.reconnectionInterval);
    }
}
