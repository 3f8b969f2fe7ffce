/*
 * Binary frames are dispatched on their command in onMessage. JSON messages go to handleJson,
 * which records them and, for register or scan, sends the scripted replies. Transfer state lives
 * in maps keyed by the transfer's UUID: sendFileHeader fills downloads for the later chunk
 * requests to read, and each upload chunk grows openUploads until requestUploadChunk finds the
 * declared size reached. onStart releases the listening latch, so a caller can await it before
 * connecting.
 */
package stubs.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for the app's backend server: a WebSocket server on this machine that speaks the app's
 * binary protocol (an 8-byte message header of command and size, little endian; command 0 carries
 * a 4-byte JSON header and deflated JSON {name, payload}). It answers "register" and every "scan"
 * with the messages that its script maps to the scan's code (or name), then with "end". The script
 * is a JSON object {"answers": {"<code>": [{"name": ..., "payload": {...}}, ...]}, "withoutEnd":
 * ["<code>", ...], "latencyMillis": n, "files": {"<path>": "<file on this machine>"},
 * "keepUploadsOpen": false, "textAnswers": {"<text>": "<text>"}}; a code in withoutEnd gets its answers but no "end", and answers to
 * scans and file chunk requests wait latencyMillis (default 0) as on a network. It serves "requestFile" from its files (a header, then
 * a chunk for each chunk request; an unknown path gets an empty file, an unknown transfer a
 * chunk-not-found) and takes uploads chunk by chunk, answering a whole one with a received-save
 * header {cacheId, file} unless keepUploadsOpen. Everything it receives is logged to standard
 * output and kept in {@link #received}; finished uploads are kept in {@link #uploads}.
 */
public class StandInBackend extends WebSocketServer {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final CountDownLatch listening = new CountDownLatch(1);
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> openUploads = new ConcurrentHashMap<>();
    private final Map<String, Long> uploadSizes = new ConcurrentHashMap<>();
    private final Map<String, String> uploadNames = new ConcurrentHashMap<>();
    private final JSONObject files;
    private final boolean keepUploadsOpen;
    private final JSONObject textAnswers;
    private final JSONObject answers;
    private final JSONArray withoutEnd;
    private final long latencyMillis;

    public StandInBackend(int port, JSONObject script) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.answers = script.optJSONObject("answers") == null ? new JSONObject() : script.optJSONObject("answers");
        this.withoutEnd = script.optJSONArray("withoutEnd") == null ? new JSONArray() : script.optJSONArray("withoutEnd");
        this.latencyMillis = script.optLong("latencyMillis", 0);
        this.files = script.optJSONObject("files") == null ? new JSONObject() : script.optJSONObject("files");
        this.keepUploadsOpen = script.optBoolean("keepUploadsOpen", false);
        this.textAnswers = script.optJSONObject("textAnswers") == null ? new JSONObject() : script.optJSONObject("textAnswers");
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log("connection from " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log("connection closed");
    }

    /**
     * The text mode, for WebSocketLight: a text is logged, kept, and answered with the text that
     * the script's "textAnswers" maps it to, if any.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        log("text frame: " + message);
        try {
            received.add(new JSONObject().put("name", "text").put("payload", message));
        } catch (JSONException e) {
            log("invalid message: " + e);
        }
        if (textAnswers.has(message)) {
            conn.send(textAnswers.optString(message));
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        ByteBuffer bytes = frame.order(ByteOrder.LITTLE_ENDIAN);
        int command = bytes.getInt();
        bytes.getInt();
        try {
            if (command == 0) {
                byte[] json = new byte[bytes.getInt()];
                bytes.get(json);
                handleJson(conn, new JSONObject(inflate(json)));
            } else if (command == 1) {
                String uuid = uuid(bytes);
                long size = unsigned(bytes);
                byte[] header = new byte[(int) unsigned(bytes)];
                bytes.get(header);
                String name = new JSONObject(inflate(header)).optString("filename");
                log("upload header " + uuid + " " + name + " (" + size + " bytes)");
                openUploads.put(uuid, new ByteArrayOutputStream());
                uploadSizes.put(uuid, size);
                uploadNames.put(uuid, name);
                requestUploadChunk(conn, uuid);
            } else if (command == 2) {
                Thread.sleep(latencyMillis);
                String uuid = uuid(bytes);
                int offset = (int) unsigned(bytes);
                int size = (int) unsigned(bytes);
                byte[] file = downloads.get(uuid);
                if (file == null) {
                    log("chunk request for unknown transfer " + uuid);
                    sendBinary(conn, 5, uuidBytes(uuid));
                    return;
                }
                ByteBuffer chunk = ByteBuffer.allocate(24 + size).order(ByteOrder.LITTLE_ENDIAN);
                chunk.put(uuidBytes(uuid)).putInt(offset).putInt(size).put(file, offset, size);
                sendBinary(conn, 3, chunk.array());
            } else if (command == 3) {
                String uuid = uuid(bytes);
                unsigned(bytes);
                byte[] data = new byte[(int) unsigned(bytes)];
                bytes.get(data);
                ByteArrayOutputStream upload = openUploads.get(uuid);
                if (upload == null) {
                    log("chunk for unknown upload " + uuid);
                    return;
                }
                upload.write(data);
                requestUploadChunk(conn, uuid);
            } else {
                log("binary command " + command);
            }
        } catch (JSONException | DataFormatException e) {
            log("invalid message: " + e);
        } catch (IOException e) {
            log("could not read file: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handleJson(WebSocket conn, JSONObject message) throws JSONException, IOException, InterruptedException {
        received.add(message);
        log("received " + message);
        String name = message.getString("name");
        String key = name;
        JSONObject payload = message.optJSONObject("payload");
        if (payload != null && payload.has("code")) {
            key = payload.getString("code");
        }
        if (name.equals("requestFile")) {
            sendFileHeader(conn, payload.getString("url"), payload.optString("cacheID", "1"));
        }
        if (!name.equals("register") && !name.equals("scan")) {
            return;
        }
        Thread.sleep(latencyMillis);
        JSONArray replies = answers.optJSONArray(key);
        for (int i = 0; replies != null && i < replies.length(); i++) {
            send(conn, replies.getJSONObject(i));
        }
        if (!withoutEnd.toString().contains(JSONObject.quote(key))) {
            send(conn, new JSONObject().put("name", "end").put("payload", new JSONObject()));
        }
    }

    private void sendFileHeader(WebSocket conn, String path, String cacheId) throws JSONException, IOException {
        byte[] file = files.has(path) ? Files.readAllBytes(Paths.get(files.getString(path))) : new byte[0];
        String uuid = UUID.randomUUID().toString();
        downloads.put(uuid, file);
        byte[] header = deflate(new JSONObject().put("path", path).put("cacheID", cacheId).toString());
        ByteBuffer body = ByteBuffer.allocate(24 + header.length).order(ByteOrder.LITTLE_ENDIAN);
        body.put(uuidBytes(uuid)).putInt(file.length).putInt(header.length).put(header);
        sendBinary(conn, 1, body.array());
        log("file header " + path + " (" + file.length + " bytes)");
    }

    /**
     * Asks the app for the next part of an upload, or answers a whole one with received-save.
     */
    private void requestUploadChunk(WebSocket conn, String uuid) throws JSONException {
        long have = openUploads.get(uuid).size();
        long size = uploadSizes.get(uuid);
        if (have < size) {
            ByteBuffer request = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            request.put(uuidBytes(uuid)).putInt((int) have).putInt((int) Math.min(16 * 1024, size - have));
            sendBinary(conn, 2, request.array());
            return;
        }
        String name = uploadNames.get(uuid);
        uploads.put(name, openUploads.get(uuid).toByteArray());
        log("upload complete " + name + " (" + size + " bytes)");
        if (keepUploadsOpen) {
            return;
        }
        openUploads.remove(uuid);
        byte[] header = deflate(new JSONObject().put("cacheId", uuid)
                .put("file", new JSONObject().put("name", name).put("size", size).put("path", "uploads/" + name)).toString());
        ByteBuffer body = ByteBuffer.allocate(20 + header.length).order(ByteOrder.LITTLE_ENDIAN);
        body.put(uuidBytes(uuid)).putInt(header.length).put(header);
        sendBinary(conn, 6, body.array());
    }

    private static void sendBinary(WebSocket conn, int command, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(command).putInt(body.length).put(body);
        conn.send(frame.array());
    }

    private static String uuid(ByteBuffer bytes) {
        ByteBuffer bigEndian = bytes.duplicate().order(ByteOrder.BIG_ENDIAN);
        UUID uuid = new UUID(bigEndian.getLong(), bigEndian.getLong());
        bytes.position(bytes.position() + 16);
        return uuid.toString();
    }

    private static byte[] uuidBytes(String uuid) {
        UUID value = UUID.fromString(uuid);
        return ByteBuffer.allocate(16).putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits()).array();
    }

    private static long unsigned(ByteBuffer bytes) {
        return bytes.getInt() & 0xffffffffL;
    }

    /**
     * Sends one {name, payload} message as a binary JSON frame.
     */
    public void send(WebSocket conn, JSONObject message) {
        byte[] json = deflate(message.toString());
        ByteBuffer body = ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(json.length).put(json);
        sendBinary(conn, 0, body.array());
        log("sent " + message.optString("name"));
    }

    /**
     * Sends one message to every connected app.
     */
    public void sendToClients(JSONObject message) {
        for (WebSocket conn : getConnections()) {
            send(conn, message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error: " + ex);
    }

    @Override
    public void onStart() {
        log("listening on " + getAddress());
        listening.countDown();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    private static String inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            if (count == 0 && inflater.needsInput()) {
                throw new DataFormatException("truncated");
            }
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
