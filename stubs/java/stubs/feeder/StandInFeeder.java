/*
 * register() decrypts the AST with the ASK last issued to that clientId, or with the token-derived
 * key if none was issued yet, then stores the new ASK, so each later register from that client
 * must use the key from the previous answer; a hash mismatch gives 403, a JSON or security
 * exception 400. With an 8-character ASCII token the fallback key is 32 bytes, hex-encoded as 64
 * characters and unhexed back, so AES runs with a 256-bit key. Service tokens count up by one per
 * request.
 */
package stubs.feeder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a feeder device on this machine, over HTTP. PUT /api/feeder/app/register takes
 * {AST, clientId}, where the AST is "iv:AES/CTR(key, time:sha256(time))" in hex and the key is the
 * ASK the app holds (at pairing, its 8-character app token four times over); it answers with a new
 * ASK encrypted the same way under that key, and "trust": the leaf certificate (PEM in hex) and a
 * SHA256withRSA signature (hex) of the encrypted ASK with the leaf key. PUT /api/feeder/service
 * answers {"ServiceData": {"Auth-Token": ...}}. Its CA, leaf and a rogue leaf lie in stubs/feeder;
 * the app ships the CA as certs/ClientCA-root.pem. {@link #answerSearches} answers SSDP M-SEARCH
 * requests for "renrira:ta" on a UDP port of this machine with the feeder's address.
 */
public class StandInFeeder {
    public final Map<String, String> asks = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String appToken;
    private final String certificate;
    private final PrivateKey key;
    private int tokens;
    private DatagramSocket ssdp;

    public StandInFeeder(int port, String appToken, String leaf) throws IOException, GeneralSecurityException {
        this.appToken = appToken;
        certificate = new String(Files.readAllBytes(Paths.get("stubs/feeder/" + leaf + ".pem")), StandardCharsets.US_ASCII);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/feeder/" + leaf + ".pk8"))));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/feeder/app/register", this::register);
        server.createContext("/api/feeder/service", exchange -> {
            System.out.println("[feeder] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            answer(exchange, 200, "{\"ServiceData\": {\"Auth-Token\": \"feeder-token-" + (++tokens) + "\"}}");
        });
    }

    public StandInFeeder start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        if (ssdp != null) {
            ssdp.close();
        }
    }

    /**
     * Answers each M-SEARCH for "renrira:ta" that comes to the given UDP port of this machine.
     */
    public StandInFeeder answerSearches(int port) throws IOException {
        ssdp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(search);
                    String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                    if (text.startsWith("M-SEARCH") && text.contains("renrira:ta")) {
                        System.out.println("[feeder] M-SEARCH from " + search.getSocketAddress());
                        byte[] answer = ("HTTP/1.1 200 OK\r\nST: renrira:ta\r\nUSN: uuid:stand-in-feeder\r\nAL: <ta:control><http://127.0.0.1:"
                                + server.getAddress().getPort() + ">\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        responder.setDaemon(true);
        responder.start();
        return this;
    }

    private void register(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String clientId = request.getString("clientId");
            String ask = asks.getOrDefault(clientId, hex((appToken + appToken + appToken + appToken).getBytes(StandardCharsets.UTF_8)));
            String time = decrypt(request.getString("AST"), ask);
            System.out.println("[feeder] register " + clientId + (time == null ? " refused" : ""));
            if (time == null) {
                answer(exchange, 403, "{}");
                return;
            }
            byte[] newAsk = new byte[32];
            new SecureRandom().nextBytes(newAsk);
            String encryptedAsk = encrypt(hex(newAsk), ask);
            asks.put(clientId, hex(newAsk));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(encryptedAsk.getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, new JSONObject().put("ASK", encryptedAsk).put("trust", new JSONObject()
                    .put("certificate", hex(certificate.getBytes(StandardCharsets.US_ASCII)))
                    .put("signature", hex(signature.sign()))).toString());
        } catch (JSONException | GeneralSecurityException e) {
            answer(exchange, 400, "{}");
        }
    }

    /**
     * "iv:AES/CTR(key, plain:sha256(plain))" in hex.
     */
    private static String encrypt(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(key), "AES"), new IvParameterSpec(iv));
        return hex(iv) + ":" + hex(cipher.doFinal((plain + ":" + sha256(plain)).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The plain text, or null when its hash does not match.
     */
    private static String decrypt(String message, String key) throws GeneralSecurityException {
        String[] parts = message.split(":");
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unhex(key), "AES"), new IvParameterSpec(unhex(parts[0])));
        String[] plain = new String(cipher.doFinal(unhex(parts[1])), StandardCharsets.UTF_8).split(":");
        return plain.length == 2 && sha256(plain[0]).equals(plain[1]) ? plain[0] : null;
    }

    private static String sha256(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
