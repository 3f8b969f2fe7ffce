/*
 * Handlers are only registered here and served after start(), on the server's own threads, hence
 * the concurrent uploads map and volatile failing flag; answer() passes length -1 for an empty
 * body, which HttpServer sends as a reply with no body.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's plain HTTP side on this machine: it takes the app's log uploads (PUT
 * /logs/NAME, kept in {@link #uploads} and answered 200, or 500 while failing is set) and serves
 * files for fetch-and-unpack (GET /files/PATH from the script's "files", path to a file on this
 * machine; 404 for others).
 */
public class StandInHttp {
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public volatile boolean failing;
    private final HttpServer server;
    private final JSONObject files;

    public StandInHttp(int port, JSONObject files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/logs/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String name = exchange.getRequestURI().getPath().substring("/logs/".length());
            System.out.println("[backend] http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
            if (failing) {
                answer(exchange, 500, new byte[0]);
                return;
            }
            uploads.put(name, body);
            answer(exchange, 200, new byte[0]);
        });
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/files/".length());
            System.out.println("[backend] http GET " + exchange.getRequestURI());
            try {
                if (!this.files.has(path)) {
                    answer(exchange, 404, new byte[0]);
                    return;
                }
                answer(exchange, 200, Files.readAllBytes(Paths.get(this.files.getString(path))));
            } catch (JSONException e) {
                answer(exchange, 500, new byte[0]);
            }
        });
    }

    public StandInHttp start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
