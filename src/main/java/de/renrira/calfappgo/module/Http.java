/*
 * Sends an HTTP request described by a message payload and reports the outcome by writing it into
 * that same payload and passing it on to "scan". message derives a client with the payload's read
 * timeout, sets the method, JSON body and headers, and enqueues the call. Each callback path
 * writes the status code, then either the data or the error, and sets "code" to "data" before
 * posting the send to the UI thread. With "convert" set, a JSON reply whose event is "terminal" or
 * empty has its Base64 "display" decoded into text first.
 */
package de.renrira.calfappgo.module;

import android.app.Application;
import android.util.Base64;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class Http extends MessageModule {

    private static final String HTTP_REQUEST = "httpRequest";

    private static final String TIMEOUT = "timeout";
    private static final String URL = "url";

    private static final String METHOD = "method";
    private static final String HEADERS = "headers";
    private static final String JSON = "json";

    private static final String DATA = "data";
    private static final String CODE = "code";

    private static final String CONVERT = "convert";
    private static final String EVENT = "event";
    private static final String TERMINAL = "terminal";
    private static final String DISPLAY = "display";
    private static final String CODEPAGE = "display-codepage";
    private static final String UTF_8 = "UTF-8";
    private static final String UTF_32_BE = "UTF-32BE";

    /**
     * Base client for all requests; each request derives its own client with newBuilder, so the
     * per-request read timeout leaves this one unchanged while the connection pool and dispatcher
     * are shared.
     */
    private OkHttpClient pool;

    public Http(Application application, ModuleManager moduleManager, JsonData jsonData) {
        super(application, moduleManager, jsonData);
        pool = new OkHttpClient();
    }

    @Override
    public void message(String key, final JsonData payload) {
        super.message(key, payload);
        // Read timeout in milliseconds, with 90_000 (90 seconds) passed as the fallback; connect
        // and write timeouts keep the base client's values.
        int timeoutDuration = payload.obtainNonEmptyNumberWithPath(TIMEOUT, 90_000).intValue();
        final OkHttpClient client = pool.newBuilder()
                .readTimeout(timeoutDuration, TimeUnit.MILLISECONDS)
                .build();
        final String url = payload.obtainStringWithPath(URL);
        // A payload without a url ends here before any call is made, so no reply is sent back for
        // it.
        if(url == null) {
            Logging.error("No url defined.");
            return;
        }
        String method = payload.obtainStringWithPath(METHOD);
        JsonData headers = payload.obtainNonEmptyDictionaryWithPath(HEADERS);
        Request.Builder builder = new Request.Builder().url(url);
        // Without a method the request stays a GET. With one, the "json" dictionary is sent as an
        // application/json body, except for GET and HEAD, which carry none.
        if(method != null) {
            RequestBody body = null;
            if(!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
                JsonData json = payload.obtainNonEmptyDictionaryWithPath(JSON);
                MediaType JSON = MediaType.parse("application/json");
                body = RequestBody.create(json.toString().getBytes(), JSON);
            }
            // OkHttp rejects a body for GET and HEAD and demands one for methods such as POST and
            // PUT, so body must be null in exactly the first case.
            builder.method(method, body);
        }
        // Every key of the headers dictionary becomes a request header carrying that key's string
        // value.
        Iterator<String> headersKeys = headers.getRoot().keys();

        while(headersKeys.hasNext()) {
            String  name = headersKeys.next();
            builder.addHeader(name, headers.obtainStringWithPath(name));
        }

        // enqueue returns at once and the callbacks run on an OkHttp background thread, which is
        // why each reply goes through runOnUIThread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // No HTTP response arrived (connection, timeout or cancellation failure), so 502
                // is written as the status, with the exception message as the error.
                payload.writeValue("response.result.statusCode", 502);
                payload.writeValue("response.error", e.getMessage());
                payload.writeValue(CODE, "data");
                WallabyApplication.runOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        moduleManager.sendMessage("scan", payload);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String newResponse = response.body().string();
                // A 304 reply has no body to convert, so it passes through unchanged even when
                // "convert" is true.
                if(payload.obtainNonEmptyBooleanWithPath(CONVERT, false) && response.code() != 304) {
                    try {
                        JsonData json = new JsonData(newResponse);
                        String event = json.obtainNonEmptyStringWithPath(EVENT);
                        // Only an event of "terminal" or the empty string triggers decoding; JSON
                        // with any other event is returned as received.
                        if(event.equals(TERMINAL) || event.equals("")) {
                            String display = json.obtainNonEmptyStringWithPath(DISPLAY);
                            String codepage = json.obtainStringWithPath(CODEPAGE);
                            if(codepage == null) {
                                codepage = UTF_32_BE;
                            }
                            String result;
                            try {
                                byte[] decoded = Base64.decode(display.getBytes(), Base64.DEFAULT);
                                // UTF-8 and UTF-32BE are decoded by Java directly. For other
                                // codepages the bytes 00 00 00 41 00 00 00 C4 become {41, C4},
                                // which with ISO-8859-1 gives "AÄ"; bytes past a multiple of four
                                // are dropped, so 10 bytes yield 2 characters.
                                if(codepage.equals(UTF_8) || codepage.equals(UTF_32_BE)) {
                                    result = new String(decoded, codepage);
                                } else {
                                    // take the low byte of every 4-byte character
                                    byte[] converted =  new byte[decoded.length/4];
                                    for(int i = 0; i < decoded.length/4; i++) {
                                        converted[i] = decoded[i*4+3];
                                    }
                                    result = new String(converted, codepage);
                                }
                            }
                            catch(Exception e) {
                                // Any failure here, such as invalid Base64 or a codepage name Java
                                // does not know, puts "Unsupported Encoding" in the display
                                // instead of losing the reply.
                                result = "Unsupported Encoding";
                            }
                            json.writeValue(DISPLAY, result);
                            // The codepage field is overwritten with "CONVERTED", and the
                            // rewritten JSON replaces the raw body sent in "response.data".
                            json.writeValue(CODEPAGE, "CONVERTED");
                            newResponse = json.toString();
                        }
                    } catch(JSONException e) {
                        // With conversion requested, a body that is not valid JSON is reported as
                        // 502 "Invalid response" without its data; the return keeps the success
                        // path from sending a second reply.
                        payload.writeValue("response.result.statusCode", 502);
                        payload.writeValue("response.error", "Invalid response");
                        payload.writeValue(CODE, "data");
                        WallabyApplication.runOnUIThread(new Runnable() {

                            @Override
                            public void run() {
                                moduleManager.sendMessage("scan", payload);
                            }
                        });
                        return;
                    }
                }
                // Any status that reached onResponse, including 4xx and 5xx, is reported with its
                // real code and the body, converted or not.
                payload.writeValue("response.result.statusCode", response.code());
                payload.writeValue("response.data", newResponse);
                payload.writeValue(CODE, "data");
                WallabyApplication.runOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        moduleManager.sendMessage("scan", payload);
                    }
                });
            }
        });
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add(HTTP_REQUEST);
        return super.messageKeys(keys);
    }
}
