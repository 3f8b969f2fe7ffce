package stubs.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
 * ["<code>", ...], "latencyMillis": n}; a code in withoutEnd gets its answers but no "end", and
 * answers wait latencyMillis (default 0) as on a network. Everything it receives is logged to
 * standard output and kept in {@link #received}.
 */
public class StandInBackend extends WebSocketServer {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final CountDownLatch listening = new CountDownLatch(1);
    private final JSONObject answers;
    private final JSONArray withoutEnd;
    private final long latencyMillis;

    public StandInBackend(int port, JSONObject script) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.answers = script.optJSONObject("answers") == null ? new JSONObject() : script.optJSONObject("answers");
        this.withoutEnd = script.optJSONArray("withoutEnd") == null ? new JSONArray() : script.optJSONArray("withoutEnd");
        this.latencyMillis = script.optLong("latencyMillis", 0);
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

    @Override
    public void onMessage(WebSocket conn, String message) {
        log("text frame: " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        ByteBuffer bytes = frame.order(ByteOrder.LITTLE_ENDIAN);
        int command = bytes.getInt();
        bytes.getInt();
        if (command != 0) {
            log("binary command " + command);
            return;
        }
        byte[] json = new byte[bytes.getInt()];
        bytes.get(json);
        try {
            JSONObject message = new JSONObject(inflate(json));
            received.add(message);
            log("received " + message);
            String name = message.getString("name");
            String key = name;
            JSONObject payload = message.optJSONObject("payload");
            if (payload != null && payload.has("code")) {
                key = payload.getString("code");
            }
            if ((name.equals("register") || name.equals("scan")) && latencyMillis > 0) {
                Thread.sleep(latencyMillis);
            }
            if (name.equals("register") || name.equals("scan")) {
                JSONArray replies = answers.optJSONArray(key);
                for (int i = 0; replies != null && i < replies.length(); i++) {
                    send(conn, replies.getJSONObject(i));
                }
                if (!withoutEnd.toString().contains(JSONObject.quote(key))) {
                    send(conn, new JSONObject().put("name", "end").put("payload", new JSONObject()));
                }
            }
        } catch (JSONException | DataFormatException e) {
            log("invalid message: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends one {name, payload} message as a binary JSON frame.
     */
    public void send(WebSocket conn, JSONObject message) {
        byte[] json = deflate(message.toString());
        ByteBuffer frame = ByteBuffer.allocate(12 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0).putInt(4 + json.length).putInt(json.length).put(json);
        conn.send(frame.array());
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
