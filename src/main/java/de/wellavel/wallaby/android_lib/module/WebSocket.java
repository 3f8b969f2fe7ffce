/*
 * Connects to one of the configured ws/wss addresses, frames outgoing JSON messages in a zipped
 * binary protocol, and routes incoming binary frames by command to JSON handling or to file
 * download and upload handling. The module manager drives the connection through messages such as
 * "connect", "applicationPause" and "applicationResume". Once a socket opens, a register message
 * goes out first, then a helo or login, guarded by a timer that forces a reconnect if no JSON
 * answer arrives. The disconnectCalled flag separates a requested disconnect, which stops retries,
 * from a lost connection, which schedules one. File loads wait in one queue, and under
 * activeFileLoadLock at most one of them is active at a time; the remove methods free that slot
 * and start the next load.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.module.logic.backend.ISentConfirmationReceiver;
import de.wellavel.wallaby.android_lib.module.logic.backend.WallabyBackend;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.FileDownload;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.FileLoad;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.FileUpload;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.ZippedData;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.Binary;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunk;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunkNotFound;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileChunkRequest;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileHeader;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.FileReceivedSave;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.bodies.JSONHeader;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.binaryprotocol.headers.MessageHeader;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Binary protocol:
 *
 * Every transferred message starts with a message header that contains the command and the size of the message body.
 * Depending on the command the message body has a different structure.
 *
 * 0: JSON
 * A zipped json message with a JSON header.
 *
 * 1: FILE_HEADER
 * The meta-data about an upcoming file download.
 *
 * 2: FILE_CHUNK_REQUEST
 * The receiver of a file upload requests a file segment.
 *
 * 3: FILE_CHUNK
 * A file segment of an active file download.
 *
 * 5: FILE_CHUNK_NOT_FOUND
 * The requested file chunk could not be provided.
 *
 * 6: FILE_RECEIVED_SAVE
 * Send by the receiver of a file to inform about the completed and successful transmission.
 */
public class WebSocket extends WallabyBackend implements IPathProvider {

    /**
     * Fallback values for settings that omit these keys. The helo timeout has no setting and is
     * used as it stands.
     */
    private static final int DEFAULT_RECONNECTION_INTERVAL = 2000;
    private static final int DEFAULT_HELO_TIMEOUT = 8000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 4000;
    private static final boolean DEFAULT_AUTO_LOGIN = true;
    private static final boolean DEFAULT_DISCONNECT_ON_PAUSE = true;

    /**
     * Keys read from module settings, from message data and from the JSON envelopes exchanged with
     * the server.
     */
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String FILE_PATH = "filePath";
    private static final String FILE_NAME = "fileName";
    private static final String HEADER_FILE_NAME = "filename";
    private static final String DATA = "data";
    private static final String PATH = "path";
    private static final String WRITE_PATH = "writePath";
    /**
     * Only the secure prefix is compared, without regard to case, to choose the http or https
     * scheme of the frontend resource path.
     */
    private static final String WS = "WS://";
    private static final String WSS = "WSS://";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String URL = "url";
    private static final String LOCALE = "locale";
    private static final String PAYLOAD = "payload";
    private static final String CACHE_ID = "cacheID";
    private static final String RECONNECTION_INTERVAL = "reconnectionInterval";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String AUTO_LOGIN = "autoLogin";
    private static final String DISCONNECT_ON_PAUSE = "disconnectOnPause";

    /**
     * Optional login dictionary from settings, sent as the login message when no authentication
     * token is stored.
     */
    private static final String SETTINGS_LOGIN_CREDENTIALS = "credentials";

    private final int reconnectionInterval;
    private final int connectionTimeout;
    private final JsonData credentials;
    private final boolean disconnectOnPause;
    /**
     * Ensures "disconnected" goes to the module manager only once per outage; it is reset when a
     * connection opens and on application resume.
     */
    private boolean disconnectedMessageSend = false;

    private boolean sendingMessage = false;
    /**
     * Starts true, so sendMessage refuses and reconnect does nothing until connect() has run at
     * least once.
     */
    private boolean disconnectCalled = true;

    /**
     * A download is registered here by uuid only when its file header arrives; until then only the
     * path map knows it. Chunk and not-found frames are looked up here.
     */
    private ConcurrentHashMap<String, FileDownload> openFileDownloadsByUUID = new ConcurrentHashMap<>();
    /**
     * Keyed by requested file path from the moment of the request, so an incoming file header can
     * be matched to its download and a repeated request for the same path is ignored.
     */
    private ConcurrentHashMap<String, FileDownload> openFileDownloadsByPath = new ConcurrentHashMap<>();
    /**
     * Uploads are known by uuid from creation; chunk requests and received-save frames from the
     * server are looked up here.
     */
    private ConcurrentHashMap<String, FileUpload> openFileUploadsByUUID = new ConcurrentHashMap<>();

    /**
     * Downloads and uploads waiting for the single transfer slot, in arrival order.
     */
    private ConcurrentLinkedQueue<FileLoad> fileLoadQueue = new ConcurrentLinkedQueue<>();
    /**
     * The load currently in flight, or null when the slot is free. It is only read and written
     * inside synchronized blocks on activeFileLoadLock.
     */
    private FileLoad activeFileLoad;
    /**
     * Used only as the monitor of synchronized blocks that guard activeFileLoad together with
     * queue and map removals.
     */
    private Object activeFileLoadLock = new ReentrantLock();

    /**
     * Armed when a helo or login is sent and cancelled by the first incoming JSON message.
     */
    private CancelableTimer heloTimer = new CancelableTimer();
    CancelableTimer reconnectionTimer = new CancelableTimer();

    /**
     * Replaced on each connect and set to null on disconnect. Methods that can race with
     * disconnect read it into a local variable first.
     */
    private com.neovisionaries.ws.client.WebSocket webSocket;

    private final ArrayList<ConnectionAddress> connectionAddresses = new ArrayList<>();
    /**
     * Stays -1 until the first initWebSocket call advances it to 0; it indexes connectionAddresses
     * afterwards.
     */
    private int currentConnectionPosition = -1;

    /**
     * Starts at 20 KiB; the setter never lets it drop below 10 KiB.
     */
    private int currentDownloadChunkSize = 20 * 1024;

    /**
     * Reads timeouts and flags with defaults, then builds the address list. The url setting is
     * either a single string, taken without a pattern check, or an array in which every entry must
     * be a string matching the ws/wss pattern. A missing url, a non-string entry or a non-matching
     * entry throws InvalidModuleSettingsException, so an invalid array produces no module.
     */
    public WebSocket(
            Application application,
            ModuleManager moduleManager,
            JsonData settings) throws MessageModule.InvalidModuleSettingsException {
        super(application, moduleManager, settings);

        credentials = settings.obtainDictionaryWithPath(SETTINGS_LOGIN_CREDENTIALS);
        connectionTimeout = settings.obtainNonEmptyNumberWithPath(CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT).intValue();
        disconnectOnPause = settings.obtainNonEmptyBooleanWithPath(DISCONNECT_ON_PAUSE, DEFAULT_DISCONNECT_ON_PAUSE);
        reconnectionInterval = settings.obtainNonEmptyNumberWithPath(RECONNECTION_INTERVAL, DEFAULT_RECONNECTION_INTERVAL).intValue();

        // With autoLogin off, a stored token is discarded here, so the first connect sends the
        // settings credentials, if present, instead of a plain helo.
        if(!settings.obtainNonEmptyBooleanWithPath(AUTO_LOGIN, DEFAULT_AUTO_LOGIN)){
            deleteAuthenticationToken();
        }

        // When url is not a string, it is read again as an array of addresses.
        String urlField = settings.obtainStringWithPath(URL);
        if (urlField == null) {

            JsonDataArray urls = settings.obtainArrayWithPath(URL);
            if (urls == null) {
                throw new MessageModule.InvalidModuleSettingsException("No url defined. Url must be a string.");
            }

            for (Object urlObject : urls) {
                if (!(urlObject instanceof String)) {
                    throw new MessageModule.InvalidModuleSettingsException("Invalid url defined. Url must be a string.");
                }

                String url = (String) urlObject;
                // Accepts ws or wss written all in lower or all in upper case, a host of
                // alphanumeric parts, an optional port and an optional path of alphanumeric
                // segments.
                if (url == null || !url.matches("(wss|ws|WSS|WS)://([a-zA-Z0-9]+(.)?)+(:\\d*)?(/?|(/[a-zA-Z0-9]+)*)$")) {
                    throw new MessageModule.InvalidModuleSettingsException("Invalid url defined: " + url);
                }

                ConnectionAddress connectionAddress = new ConnectionAddress();
                connectionAddress.websocketAddress = url;
                connectionAddress.resourcePath = createResourcePath(url);
                connectionAddresses.add(connectionAddress);
            }

        } else {

            ConnectionAddress connectionAddress = new ConnectionAddress();
            connectionAddress.websocketAddress = urlField;
            connectionAddress.resourcePath = createResourcePath(urlField);
            connectionAddresses.add(connectionAddress);

        }
    }

    public int getCurrentDownloadChunkSize() {
        return currentDownloadChunkSize;
    }

    public void setCurrentDownloadChunkSize(int currentDownloadChunkSize) {

        // Applies a floor of 10 KiB: a request for 4096 bytes stores 10240, and a request for
        // 30000 is stored as given.
        int chunkSize = Math.max(currentDownloadChunkSize, 10 * 1024);
        if(Logging.hasDebugLogLevel()){
            Logging.debug("Set file chunk size from: " + this.currentDownloadChunkSize + " to: " + chunkSize);
        }
        this.currentDownloadChunkSize = chunkSize;

    }

    /**
     * Valid only after initWebSocket has chosen a position.
     */
    protected String obtainCurrentConnectionAddress(){
        return connectionAddresses.get(currentConnectionPosition).websocketAddress;
    }

    @Override
    public void unload() {
        // Marks the disconnect as requested, so the close does not lead to a reconnect attempt.
        disconnect();
    }

    @Override
    public void sendMessage(final String name, final JsonData data, final ISentConfirmationReceiver receiver){

        // The refusal is reported on the calling thread before any work is handed to a worker
        // thread.
        if(disconnectCalled || webSocket == null){
            Logging.error("WebSocket not initialized. Could not write message.");
            receiver.sent(false);
            return;
        }

        WallabyApplication.runOnThread(new Runnable() {
            @Override
            public void run() {

                // On the worker thread, a message that cannot be encoded reports error(), and a
                // missing or closed socket reports sent(false).
                JsonData webSocketMessage = createWebSocketMessage(name, data);
                byte[] bytes = createBinaryJsonMessage(webSocketMessage);
                if(bytes == null){
                    Logging.error("Could not create binary message");
                    receiver.error();
                    return;
                }

                if(!hasConnection()){
                    Logging.error("Could not send message");
                    receiver.sent(false);
                    return;
                }

                // Confirmed before the bytes go out, since the answer to them can come back on the
                // reading thread before a confirmation after the send.
                receiver.sent(true);
                webSocket.sendBinary(bytes);

            }
        });

    }

    /**
     * Builds the JSON envelope the server expects: the message name, the payload and the current
     * language string.
     */
    private JsonData createWebSocketMessage(String name, JsonData data){

        JsonData jsonData = new JsonData();
        jsonData.writeValue(NAME, name);
        jsonData.writeValue(PAYLOAD, data);
        jsonData.writeValue(LOCALE, obtainLanguageString());

        return jsonData;

    }

    /**
     * Variant with a plain string payload, used for the register message, whose payload is the
     * device id.
     */
    protected JsonData createWebSocketMessage(String name, String payload){

        JsonData jsonData = new JsonData();
        jsonData.writeValue(NAME, name);
        jsonData.writeValue(PAYLOAD, payload);
        jsonData.writeValue(LOCALE, obtainLanguageString());

        return jsonData;

    }

    /**
     * Produces MessageHeader(COMMAND_JSON, body size), then JSONHeader(zipped size), then the
     * zipped JSON. For 100 zipped bytes the JSON header holds 100 and the message header holds
     * JSONHeader.length() plus 100. Returns null when deflating fails.
     */
    private byte[] createBinaryJsonMessage(JsonData data){

        byte[] bytes = ZippedData.deflate(data);
        if(bytes == null){
            return null;
        }

        JSONHeader header = new JSONHeader(bytes.length);
        byte[] headerBinary = header.toBytes();

        byte[] jsonData = Binary.concat(headerBinary, bytes);
        MessageHeader request = new MessageHeader(MessageHeader.COMMAND_JSON, jsonData.length);

        return Binary.concat(request.toBytes(), jsonData);

    }

    /**
     * Prepends the encoded header to the body and sends both as one binary frame. The caller must
     * set the header's size to match the body. With no socket, the data is dropped with a log
     * entry.
     */
    public void sendBinaryMessageWithCommand(MessageHeader header, byte[] data){

        // A local copy keeps a concurrent disconnect, which sets the field to null, from causing a
        // failure between the check and the send.
        com.neovisionaries.ws.client.WebSocket currentWebSocket = webSocket;
        if(currentWebSocket == null){
            Logging.error("Websocket is not initialized.");
            return;
        }

        currentWebSocket.sendBinary(Binary.concat(header.toBytes(), data));

    }

    private boolean hasConnection(){

        // Same local copy as in sendBinaryMessageWithCommand, so the null check and isOpen() see
        // the same socket.
        com.neovisionaries.ws.client.WebSocket currentWebSocket = webSocket;
        if(currentWebSocket == null){
            return false;
        }

        return currentWebSocket.isOpen();

    }

    /**
     * Clears disconnectCalled before anything else, so retries stay enabled even when the socket
     * is already open. Otherwise it takes a fresh or recreated socket and starts its blocking
     * connect on a worker thread. The result arrives through the listener callbacks.
     */
    private void connect(){

        disconnectCalled = false;

        if(hasConnection()){

            if(Logging.hasDebugLogLevel()){
                Logging.error("Already connected. Abort.");
            }

            return;
        }

        // A null socket here ends the application with an error code instead of retrying.
        webSocket = initWebSocket();
        if(webSocket == null){
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode42);
            return;
        }

        Logging.info("Web sockets connects to: " + connectionAddresses.get(currentConnectionPosition).websocketAddress);
        WallabyApplication.runOnThread(new Runnable() {
            @Override
            public void run() {

                try {

                    webSocket.connect();

                } catch (WebSocketException e) {
                    // A failed connect attempt goes through the same disconnected path as a lost
                    // connection, which reports the outage once and schedules a retry.
                    handleDisconnected();
                    reconnect();
                }

            }
        });

    }

    /**
     * Sets disconnectCalled before closing the socket, so the onDisconnected callback's reconnect
     * returns at once instead of scheduling a retry.
     */
    private void disconnect(){

        disconnectCalled = true;

        com.neovisionaries.ws.client.WebSocket currentWebSocket = webSocket;
        if(currentWebSocket != null){
            currentWebSocket.disconnect();
            webSocket = null;
        }

    }

    /**
     * Sends the device id under the name "register" directly on the socket. It runs from the
     * connected callback, before the helo or login. Failing to encode it ends the application.
     */
    private void writeRegisterMessage(){

        if(webSocket == null){
            Logging.error("Websocket not initialized. Could not write register message.");
            return;
        }

        JsonData registerData = createWebSocketMessage("register", BaseApplication.obtainDeviceId());
        byte[] binaryJsonMessage = createBinaryJsonMessage(registerData);
        if(binaryJsonMessage == null){
            Logging.error("Could not create register message.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode12);
            return;
        }

        webSocket.sendBinary(binaryJsonMessage);

    }

    /**
     * Dispatches module-manager messages. "connect" acts only while no connection is open. Pause
     * and destroy disconnect only when disconnectOnPause is set. Resume always calls connect,
     * which returns early if the socket is still open. File messages check their required fields,
     * log and return when one is missing, and then hand off to the matching handler.
     */
    @Override
    public void message(String path, final JsonData data) {
        super.message(path, data);

        if(!hasConnection() && path.equals("connect")){

            connect();

        }else if(disconnectOnPause && path.equals("applicationPause")){

            if(Logging.hasDebugLogLevel()){
                Logging.error("Application Pause. Disconnect.");
            }
            disconnect();

        }else if(disconnectOnPause && path.equals("applicationDestroy")){

            disconnect();

        }else if(path.equals("applicationResume")){

            // Resetting disconnectedMessageSend here means an outage after resume is reported
            // again even if the earlier one already was.
            WallabyApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                    if(Logging.hasDebugLogLevel()){
                        Logging.debug("Application Resume. Check if reconnect is necessary...");
                    }

                    disconnectedMessageSend = false;
                    connect();

                }
            });

        }else if (path.equals("downloadFileRequest")) {

            String filepath = data.obtainStringWithPath(PATH);
            String writePath =  data.obtainStringWithPath(WRITE_PATH);
            String cacheID =  data.obtainStringWithPath(CACHE_ID);

            if(filepath == null){
                Logging.error("No path defined.");
                return;
            }

            if(writePath == null){
                Logging.error("No write path defined.");
                return;
            }

            // A cache id is optional; its absence is only noted at debug level and the download
            // still proceeds.
            if(cacheID == null && Logging.hasDebugLogLevel()){
                Logging.debug("No cache id defined.");
            }

            handleDownloadFileRequest(filepath, writePath, cacheID);

        }else if (path.equals("downloadFileStart")) {

            String uuid = data.obtainStringWithPath(UUID);
            if(uuid == null){
                Logging.error("No uuid defined.");
                return;
            }

            handleDownloadFileStart(uuid);

        }else if (path.equals("downloadFileCancel")) {

            String uuid = data.obtainStringWithPath(UUID);
            String pathField = data.obtainStringWithPath(PATH);

            // At least one key is required; when both are given, handleDownloadFileDiscard uses
            // the uuid.
            if(uuid == null && pathField == null){
                Logging.error("No uuid and no path defined.");
                return;
            }

            handleDownloadFileDiscard(uuid, pathField);

        }else if (path.equals("downloadFileFinished")) {

            String uuid = data.obtainStringWithPath(UUID);
            if(uuid == null){
                Logging.error("No uuid defined.");
                return;
            }

            handleDownloadFileFinished(uuid);

        }else if (path.equals("uploadFileRequest")) {

            String filePath = data.obtainStringWithPath(FILE_PATH);
            Object dataField = data.obtainCustomObject(DATA);

            // Raw upload data is accepted only as a ByteBuffer; a value of any other type counts
            // as absent.
            ByteBuffer buffer = null;
            if(dataField instanceof ByteBuffer){
                buffer = (ByteBuffer) dataField;
            }

            if(filePath == null && buffer == null){
                Logging.error("Parameter missing. Either file path or data must be set.");
                return;
            }

            // The optional file name is passed on to replace the name in the upload header.
            handleUploadFileRequest(filePath, buffer, data.obtainStringWithPath(FILE_NAME));

        }else if (path.equals("uploadFileFinished")) {

            JsonData file = data.obtainDictionaryWithPath("file");
            if(file == null){
                Logging.error("No file dictionary from server.");
                return;
            }

            handleUploadFileFinished(file);

        }

    }

    /**
     * Wraps the server's file dictionary in a one-element list under "_payload.files" and sends it
     * as a "capture" action.
     */
    private void handleUploadFileFinished(JsonData file){

        JsonData event = new JsonData();
        JsonDataArray files = new JsonDataArray();
        files.add(file);

        event.writeValue(NAME, "capture");
        event.writeValue("_payload.files", files);

        moduleManager.sendMessage("action", event);

    }

    /**
     * A second request for a path that still has an open download is ignored. The download is put
     * in the path map before its header is requested, so the header answer always finds it.
     */
    private void handleDownloadFileRequest(String path, String writePath, String cacheID){

        if(openFileDownloadsByPath.containsKey(path)){
            return;
        }

        FileDownload fileDownload = new FileDownload(this, path, writePath, cacheID);
        openFileDownloadsByPath.put(path, fileDownload);

        fileDownload.requestHeader();

    }

    /**
     * Works only once the file header has mapped the uuid to the download. The download is queued
     * and starts right away if the slot is free.
     */
    private void handleDownloadFileStart(String uuid){

        FileDownload fileDownload = openFileDownloadsByUUID.get(uuid);
        if(fileDownload == null){
            Logging.warn("Could not find download: '" + uuid + "'");
            return;
        }

        fileLoadQueue.add(fileDownload);
        startNextLoad();

    }

    /**
     * Cancellation is delegated to the download. An unknown uuid or path is ignored without a log
     * entry.
     */
    private void handleDownloadFileDiscard(String uuid, String path){

        if(uuid != null){

            FileDownload fileDownload = openFileDownloadsByUUID.get(uuid);
            if(fileDownload == null){
                return;
            }

            fileDownload.cancel();

        }else if(path != null){

            FileDownload fileDownload = openFileDownloadsByPath.get(path);
            if(fileDownload == null){
                return;
            }

            fileDownload.cancel();
        }

    }

    /**
     * The removal already tries to start the next load. The second call then finds the slot taken
     * or the queue empty and returns.
     */
    private void handleDownloadFileFinished(String uuid){

        removeOpenFileDownloadsByUUID(uuid);
        startNextLoad();

    }

    /**
     * The upload is queued behind any active transfer and becomes known by uuid before it starts,
     * so chunk requests for it can be matched.
     */
    private void handleUploadFileRequest(String filePath, ByteBuffer buffer, String fileName){

        FileUpload fileUpload = new FileUpload(this, filePath, buffer);
        // A file that could not be opened has cancelled its upload already.
        if(!fileUpload.isOpen()){
            return;
        }
        // A name the sender gives replaces the generated one.
        if(fileName != null){
            fileUpload.header.writeValue(HEADER_FILE_NAME, fileName);
        }
        openFileUploadsByUUID.put(fileUpload.uuid, fileUpload);
        fileLoadQueue.add(fileUpload);
        startNextLoad();

    }

    /**
     * Adds this module's message names to the set and lets the base class add its own.
     */
    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("applicationPause");
        messageKeys.add("applicationDestroy");
        messageKeys.add("applicationResume");
        messageKeys.add("downloadFileRequest");
        messageKeys.add("downloadFileStart");
        messageKeys.add("downloadFileCancel");
        messageKeys.add("downloadFileFinished");
        messageKeys.add("uploadFileRequest");
        messageKeys.add("uploadFileFinished");
        messageKeys.add("connect");
        return super.messageKeys(messageKeys);
    }

    /**
     * Drops a download from the uuid map, from the queue and from every path entry that points to
     * it. If it is the active load, the slot is freed. All of this happens under the lock, so
     * startNextLoad never sees it half removed. An unknown uuid is logged and nothing else
     * happens.
     */
    public void removeOpenFileDownloadsByUUID(String uuid){

        if(uuid == null){
            Logging.error("No uuid defined.");
            return;
        }

        FileDownload fileDownload = openFileDownloadsByUUID.get(uuid);
        if(fileDownload == null){
            Logging.warn("No file download found: '" + uuid + "'");
            return;
        }

        synchronized (activeFileLoadLock){

            openFileDownloadsByUUID.remove(uuid);
            fileLoadQueue.remove(fileDownload);

            // The path map is keyed by path, so the entries for this download are found by
            // scanning values.
            Iterator<Map.Entry<String, FileDownload>> iterator = openFileDownloadsByPath.entrySet().iterator();
            while (iterator.hasNext()){

                FileDownload entry = iterator.next().getValue();
                if(entry.equals(fileDownload)){
                    iterator.remove();
                }

            }

            if(activeFileLoad == fileDownload){
                activeFileLoad = null;
            }

        }

        // A download that removes itself, cancelled or finished, frees the slot for the next load.
        startNextLoad();

    }

    /**
     * Drops an upload from the uuid map and from the queue and, if it is the active load, frees
     * the slot before trying the next load. An unknown uuid is logged and ignored.
     */
    public void removeOpenFileUploadsByUUID(String uuid){

        if(uuid == null){
            Logging.error("No uuid defined.");
            return;
        }

        FileUpload fileUpload = openFileUploadsByUUID.get(uuid);
        if(fileUpload == null){
            Logging.warn("No file upload found: '" + uuid + "'");
            return;
        }

        // Same as for downloads. Clearing activeFileLoad frees the slot for the next load.
        synchronized (activeFileLoadLock){

            openFileUploadsByUUID.remove(uuid);
            fileLoadQueue.remove(fileUpload);

            if(activeFileLoad == fileUpload){
                activeFileLoad = null;
            }

        }

        startNextLoad();

    }

    /**
     * Claims the slot and polls the queue inside the lock, so concurrent callers cannot start two
     * loads. start() runs after the lock is released. With a load active or an empty queue it
     * returns without change.
     */
    private void startNextLoad(){

        FileLoad nextLoad;
        synchronized (activeFileLoadLock){

            if(activeFileLoad != null){
                return;
            }

            if(fileLoadQueue.size() == 0){
                return;
            }

            nextLoad = activeFileLoad = fileLoadQueue.poll();

        }

        nextLoad.start();

    }

    /**
     * With one address and an existing socket, the socket is recreated through the library, which
     * carries its settings and listeners over. Otherwise the position moves to the next address in
     * a loop: -1 goes to 0 on first use, and with three addresses position 2 wraps to 0. A new
     * socket is then created and listeners are attached. An IOException ends the application with
     * an error code.
     */
    private com.neovisionaries.ws.client.WebSocket initWebSocket(){

        WebSocketFactory factory = new WebSocketFactory()
                .setConnectionTimeout(connectionTimeout);

        if (webSocket == null || connectionAddresses.size() > 1) {

            try {

                if(currentConnectionPosition < connectionAddresses.size()-1){
                    currentConnectionPosition++;
                }else {
                    currentConnectionPosition = 0;
                }

                webSocket = factory.createSocket(connectionAddresses.get(currentConnectionPosition).websocketAddress);
                addConnectionListeners(webSocket);

            } catch (IOException e) {

                Logging.error("Could not initialize websocket...");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode17);

            }

        } else {

            try {
                webSocket = webSocket.recreate();
            } catch (IOException e) {

                Logging.error("Could not recreate websocket...");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode17);

            }

        }

        return webSocket;

    }

    /**
     * Routes the library's callbacks, which arrive on its own threads, to the handlers below.
     */
    private void addConnectionListeners(com.neovisionaries.ws.client.WebSocket webSocket){

        webSocket.addListener(new WebSocketAdapter() {

            @Override
            public void onBinaryMessage(com.neovisionaries.ws.client.WebSocket websocket, byte[] data) throws Exception {
                handleBinaryMessage(data);
            }

            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                handleConnected();
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                handleDisconnected();
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket, WebSocketException cause) throws Exception {
                handleConnectError();
            }

            private void handleBinaryMessage(byte[] data){

                // A frame shorter than a message header cannot be read and is dropped.
                if(data.length < MessageHeader.length()){

                    Logging.error("Invalid binary array size.");
                    return;

                }

                if(Logging.hasDebugLogLevel()){
                    Logging.debug("Binary message received.");
                }

                // Splits the frame into the fixed-size message header and the body that the
                // command handler parses.
                MessageHeader header = new MessageHeader(Arrays.copyOfRange(data, 0, MessageHeader.length()));
                byte[] remainingBytes = Binary.copy(data, MessageHeader.length(), data.length);

                if(Logging.hasDebugLogLevel()){
                    Logging.debug("Handle binary message with command: " + header.getCommand());
                }

                if(header.getCommand() == MessageHeader.COMMAND_JSON){

                    handleCommandJSON(remainingBytes);

                }else if(header.getCommand() == MessageHeader.COMMAND_FILE_HEADER){

                    handleCommandFileHeader(remainingBytes);

                }else if(header.getCommand() == MessageHeader.COMMAND_FILE_CHUNK){

                    handleCommandFileChunk(remainingBytes);

                }else if(header.getCommand() == MessageHeader.COMMAND_FILE_CHUNK_NOT_FOUND){

                    handleCommandFileChunkNotFound(remainingBytes);

                }else if(header.getCommand() == MessageHeader.COMMAND_FILE_CHUNK_REQUEST){

                    handleCommandFileChunkRequest(remainingBytes);

                }else if(header.getCommand() == MessageHeader.COMMAND_FILE_RECEIVED_SAVE){

                    handleCommandFileReceivedSave(remainingBytes);

                }else {

                    Logging.warn("No handler implemented for command: " + header.getCommand());

                }

            }

            // The body must be exactly a JSON header plus the zipped size it declares. If the
            // header says 100, anything other than JSONHeader.length() + 100 bytes is rejected.
            // The inflated envelope's name and payload go to handleBackendMessage.
            private void handleCommandJSON(byte[] data){

                if(data.length < JSONHeader.length()){

                    Logging.error("Invalid binary array size. Expect min: " + JSONHeader.length());
                    return;

                }

                JSONHeader header = new JSONHeader(data);

                long expectedMessageSize = JSONHeader.length() + header.getSize();
                if(!(data.length == expectedMessageSize)){

                    Logging.error("Invalid message data size. Expect: " + expectedMessageSize + " Got: " + data.length);
                    return;

                }

                // The end index equals the body length, so everything after the JSON header is
                // inflated.
                byte[] jsonData = Binary.copy(data, JSONHeader.length(), (int) expectedMessageSize);
                JsonData messageData = ZippedData.inflateToJsonData(jsonData);

                if(messageData == null){

                    Logging.error("Invalid json data.");
                    return;

                }

                String command = messageData.obtainStringWithPath(NAME);
                JsonData messageJsonData = messageData.obtainDictionaryWithPath(PAYLOAD);

                // Any JSON message counts as the answer to the helo or login, so the forced
                // reconnect is called off.
                if(heloTimer.isScheduled()){
                    heloTimer.cancel();
                }

                handleBackendMessage(command, messageJsonData);

            }

            // The body is a file header followed by zipped header JSON of the declared size. The
            // JSON path links the server's uuid to the download opened by that path. Unknown paths
            // and malformed frames are dropped.
            private void handleCommandFileHeader(byte[] data){

                if(data.length < FileHeader.length()){

                    Logging.error("Invalid binary array size. Expect min: " + FileHeader.length());
                    return;

                }

                FileHeader fileHeader = new FileHeader(data);

                long expectedMessageSize = FileHeader.length() + fileHeader.getHeaderSize();
                if(!(data.length == expectedMessageSize)){

                    Logging.error("Invalid message data size. Expect: " + expectedMessageSize + " Got: " + data.length);
                    return;

                }

                byte[] headerJSONBinaryData = Binary.copy(data, FileHeader.length(), (int) expectedMessageSize);
                JsonData headerJSONData = ZippedData.inflateToJsonData(headerJSONBinaryData);

                if(headerJSONData == null){

                    Logging.error("Invalid json data.");
                    return;

                }

                String path = headerJSONData.obtainStringWithPath(PATH);
                if(path == null){
                    Logging.error("Path is null.");
                    return;
                }

                FileDownload fileDownload = openFileDownloadsByPath.get(path);
                if(fileDownload == null){
                    Logging.error("Could not find file download.");
                    return;
                }

                // From here on, chunk and not-found frames carrying this uuid reach this download.
                openFileDownloadsByUUID.put(fileHeader.getUuid(), fileDownload);
                fileDownload.receivedFileHeader(fileHeader, headerJSONData);

            }

            // The body is a chunk header followed by exactly the chunk size it declares. The data
            // goes to the download registered under the chunk's uuid.
            private void handleCommandFileChunk(byte[] data){

                if(data.length < FileChunk.length()){

                    Logging.error("Invalid binary array size. Expect min: " + FileChunk.length());
                    return;

                }

                FileChunk fileChunk = new FileChunk(data);

                long expectedMessageSize = FileChunk.length() + fileChunk.getSize();
                if(!(data.length == expectedMessageSize)){

                    Logging.error("Invalid message data size. Expect: " + expectedMessageSize + " Got: " + data.length);
                    return;

                }

                byte[] binaryChunkData = Binary.copy(data, FileChunk.length(), (int) expectedMessageSize);

                FileDownload fileDownload = openFileDownloadsByUUID.get(fileChunk.getUuid());
                if(fileDownload == null){
                    Logging.error("Could not find file download.");
                    return;
                }

                fileDownload.receivedFileChunk(fileChunk, binaryChunkData);

            }

            // On not-found, the uuid mapping is removed while the path entry stays, and the header
            // is requested again, so the new header maps the download anew.
            private void handleCommandFileChunkNotFound(byte[] data){

                if(data.length < FileChunkNotFound.length()){

                    Logging.error("Invalid binary array size. Expect min: " + FileChunkNotFound.length());
                    return;

                }

                FileChunkNotFound fileChunkNotFound = new FileChunkNotFound(data);

                FileDownload fileDownload = openFileDownloadsByUUID.get(fileChunkNotFound.getUuid());
                if(fileDownload == null){
                    Logging.error("Could not find file download.");
                    return;
                }

                openFileDownloadsByUUID.remove(fileChunkNotFound.getUuid());
                fileDownload.requestHeader();

            }

            // Serves the server's request for part of an upload. An unknown uuid is answered with
            // a not-found frame carrying that uuid.
            private void handleCommandFileChunkRequest(byte[] data){

                if(data.length < FileChunkRequest.length()){
                    Logging.error("FileChunkRequest is  to small. Expect min of: " + FileChunkRequest.length() + "  bytes");
                    return;
                }

                FileChunkRequest chunkRequest = new FileChunkRequest(data);

                FileUpload fileUpload = openFileUploadsByUUID.get(chunkRequest.getUuid());
                if(fileUpload == null){

                    Logging.error("Could not find file upload with uuid: " + chunkRequest.getUuid());
                    FileChunkNotFound fileChunkNotFound = new FileChunkNotFound(chunkRequest.getUuid());
                    // The not-found body has a fixed length and carries no extra data, so the
                    // header size is that length.
                    MessageHeader messageHeader = new MessageHeader(MessageHeader.COMMAND_FILE_CHUNK_NOT_FOUND, FileChunkNotFound.length());

                    sendBinaryMessageWithCommand(messageHeader, fileChunkNotFound.toBytes());
                    return;

                }

                fileUpload.receiveFileChunkRequest(chunkRequest);

            }

            // Confirms that an upload arrived. The body is a fixed part plus optional zipped
            // header JSON of the declared size, which is passed on as null when the size is zero.
            private void handleCommandFileReceivedSave(byte[] data) {

                if(data.length < FileReceivedSave.length()){

                    Logging.error("FileReceivedSave is to small. Expect min of: " + FileReceivedSave.length() + "  bytes.");
                    return;

                }

                FileReceivedSave fileReceivedSave = new FileReceivedSave(data);

                long expectedMessageSize = FileReceivedSave.length() + fileReceivedSave.getHeaderSize();

                // This bound makes the int cast of expectedMessageSize below exact.
                if(expectedMessageSize > Integer.MAX_VALUE){
                    Logging.error("Invalid message data size. Expect smaller than integer max value.");
                    return;
                }

                if(!(data.length == expectedMessageSize)){

                    Logging.error("Invalid message data size. Expect: " + expectedMessageSize + " Got: " + data.length);
                    return;

                }

                // the header json is only present if a header size is set
                JsonData headerJSONData = null;
                if(fileReceivedSave.getHeaderSize() > 0){
                    byte[] headerJSONBinaryData = Binary.copy(data, FileReceivedSave.length(), (int) expectedMessageSize);
                    headerJSONData = ZippedData.inflateToJsonData(headerJSONBinaryData);
                }

                FileUpload fileUpload = openFileUploadsByUUID.get(fileReceivedSave.getUuid());
                if(fileUpload == null){
                    Logging.warn("Could not find open file upload with uuid: " + fileReceivedSave.getUuid());
                    return;
                }

                fileUpload.receivedFileReceivedSaveWithHeader(headerJSONData);

            }

            // Resets the outage flag, sends the register message directly on the socket and lets
            // the outer handleConnected send the helo or login. Only then is "connected" posted on
            // the UI thread.
            private void handleConnected(){

                disconnectedMessageSend = false;
                if(sendingMessage){
                    sendingMessage = false;
                }

                if(Logging.hasDebugLogLevel()){
                    Logging.debug("Sending register message...");
                }

                writeRegisterMessage();

                WebSocket.this.handleConnected();

                WallabyApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleManager.sendMessage("connected");
                    }
                });

            }

            // Reports "connectionError" and then follows the disconnected path, which reports the
            // outage once and schedules a retry.
            private void handleConnectError(){

                Logging.error("Connection error.");
                moduleManager.sendMessage("connectionError");
                handleDisconnected();

            }

        });

    }

    /**
     * Sends the settings credentials as a login when no token is stored, and a plain helo
     * otherwise. Either goes out as "scan" after the standard arguments are added. The timer is
     * armed before the send, since the answer is handled on the reading thread and could otherwise
     * arrive before the timer exists.
     */
    protected void handleConnected(){

        JsonData message = null;
        if(credentials != null && getAuthenticationToken() == null){

            if(Logging.hasDebugLogLevel()){
                Logging.debug("Use credentials from settings json to send login message...");
            }

            // The code is written into the credentials object kept from settings, so the same
            // object is reused as the message on every connect.
            credentials.writeValue("code", "action/login");
            message = credentials;

        } else{

            if(Logging.hasDebugLogLevel()){
                Logging.debug("Sending helo message...");
            }

            message = new JsonData();
            message.writeValue("code", "helo");

        }

        // Without any JSON answer within the timeout, a full disconnect and connect follows. With
        // several addresses, that moves on to the next one.
        heloTimer.schedule(new Runnable() {
            @Override
            public void run() {
                disconnect();
                connect();
            }
        }, DEFAULT_HELO_TIMEOUT);

        sendMessage("scan", addScanStandardArguments(message));

    }

    /**
     * Logs every disconnect but sends "disconnected" only once per outage. It always asks for a
     * retry, and reconnect ignores that request after a requested disconnect.
     */
    private void handleDisconnected(){

        Logging.error("Disconnected from server.");

        if(!disconnectedMessageSend){

            moduleManager.sendMessage("disconnected");
            disconnectedMessageSend = true;

        }

        reconnect();

    }

    /**
     * Builds the frontend path from the current address's resource path with the query
     * embedded=android, then edid and authToken when each is known, for example
     * "?embedded=android&edid=D&authToken=T".
     */
    @Override
    public String obtainFrontendPath() {

        StringBuffer pathBuffer = new StringBuffer(connectionAddresses.get(currentConnectionPosition).resourcePath);
        pathBuffer.append("?");

        pathBuffer.append("embedded=android");

        String deviceId = BaseApplication.obtainDeviceId();
        if(deviceId != null){
            pathBuffer.append("&edid=");
            pathBuffer.append(deviceId);
        }

        String authenticationToken = getAuthenticationToken();
        if(authenticationToken != null){
            pathBuffer.append("&authToken=");
            pathBuffer.append(authenticationToken);
        }

        return pathBuffer.toString();

    }

    @Override
    public String obtainBackendFolder() {
        // No local backend folder exists for this module.
        return null;
    }

    /**
     * Schedules one connect after reconnectionInterval. disconnectCalled is checked when
     * scheduling and again when the timer fires, because a disconnect may be requested during the
     * wait. A fired retry posts "reconnect" before connecting.
     */
    private void reconnect(){

        if(disconnectCalled){
            return;
        }

        reconnectionTimer.schedule(new Runnable() {
            @Override
            public void run() {

                if(disconnectCalled){
                    reconnectionTimer.cancel();
                    return;
                }

                Logging.info("Try to reconnect...");
                moduleManager.sendMessage("reconnect");
                connect();

            }
        }, reconnectionInterval);

    }

    /**
     * Keeps only the scheme and authority. A wss address maps to https and any other to http.
     * Splitting on "/" yields the scheme with its colon, an empty piece and then the host with
     * port at index 2; so a wss address whose authority piece is "host:8080" gives https,
     * "host:8080" and a trailing slash.
     */
    private String createResourcePath(String url){

        String httpSchema;
        if(url.regionMatches(true, 0, WSS, 0, WSS.length())){
            httpSchema = HTTPS;
        }else {
            httpSchema = HTTP;
        }

        String[] split = url.split("/");

        StringBuffer resourcePath = new StringBuffer(httpSchema);
        resourcePath.append(split[2]);
        resourcePath.append('/');

        return resourcePath.toString();

    }

    /**
     * Pairs a websocket address with the http(s) resource path derived from it, so the frontend
     * path follows whichever address is current.
     */
    private class ConnectionAddress {
        private String websocketAddress;
        private String resourcePath;
    }

}
