/*
 * Handles messages for creating access tickets (ASTs), registering, re-registering and
 * unregistering trust anchors, and fetching auth tokens from feeder hosts, and posts each result
 * back as a "scan" message with code "data". For each trust anchor it keeps a shared secret
 * ("ask"), a device id and a validity time in the private "askKeys" JSON file, read and rewritten
 * under stateLock. Registration sends an AST built from the current ask to the feeder, checks the
 * signed, encrypted new ask in the reply against a bundled root certificate, and stores it. Ticket
 * creation reads the stored ask, so registration has to have stored one first. Dialog setup and
 * HTTP callbacks run on the UI thread.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.renrira.calfappgo.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.SignatureHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module answers messages from the module manager and writes every outcome into the caller's
 * payload before sending it back under the "scan" key.
 */
public class RenriraAuthenticator extends ActivityMessageModule {

    private static final String CREATE_AST = "createAST";
    private static final String REGISTER_TA = "registerTA";
    private static final String REREGISTER_TA = "reregisterTA";
    private static final String REQUEST_AUTH_TOKEN = "requestAuthToken";
    private static final String UNREGISTER_TA = "unregisterTA";
    /**
     * Guards each read-modify-write of the "askKeys" file so that concurrent updates from dialogs
     * and HTTP callbacks do not overwrite each other.
     */
    private Object stateLock = new Object();
    private static final String HTTP = "http://";
    private static final String URL_REGISTER = "/api/feeder/app/register";
    private static final String URL_REQUEST_AUTH_TOKEN = "/api/feeder/service?command=GetServiceData:All";
    /**
     * AES in counter mode without padding, so the ciphertext is as long as the plaintext. The key
     * length comes from the decoded ask: for example, 64 hex characters give a 32-byte key.
     */
    private static final String CIPHER = "AES/CTR/NoPadding";
    /**
     * Base client that each request derives from with its own read timeout; OkHttp builders made
     * with newBuilder share the base client's connection pool.
     */
    private OkHttpClient pool = new OkHttpClient();

    public RenriraAuthenticator(Activity activity, ModuleManager moduleManager, JsonData data) {
        super(activity, moduleManager, data);
    }

    /**
     * Adds the five message keys this module answers and then passes the set on to the superclass.
     */
    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add(CREATE_AST);
        messageKeys.add(REGISTER_TA);
        messageKeys.add(REREGISTER_TA);
        messageKeys.add(REQUEST_AUTH_TOKEN);
        messageKeys.add(UNREGISTER_TA);
        return super.messageKeys(messageKeys);
    }

    /**
     * Sends each known key to its handler; any other key is ignored.
     */
    @Override
    public void message(String key, JsonData value) {
        if (key.equals(CREATE_AST)) {
            handleCreateAccessTicketPrompt(value);
        } else if (key.equals(REREGISTER_TA)) {
            handleReregisterTAPrompt(value);
        } else if (key.equals(REGISTER_TA)) {
            handleRegisterTAPrompt(value);
        } else if (key.equals(REQUEST_AUTH_TOKEN)) {
            handleRequestAuthToken(value);
        } else if (key.equals(UNREGISTER_TA)) {
            handleUnregisterTAWithPayload(value);
        }
    }

    /**
     * Asks every feeder in the payload's "feeders" array for its auth token and writes either
     * "authToken" or "error" into that feeder's entry. The combined payload goes out only after
     * each feeder has one of the two.
     */
    private void handleRequestAuthToken(final JsonData payload) {
        // Set before any request starts so that the payload is already marked as data whichever
        // call to sendAuthTokenResponse ends up sending it.
        payload.writeValue("code", "data");
        for (Object obj : payload.obtainArrayWithPath("feeders")) {
            // Entries that are not JSON objects are skipped here and in sendAuthTokenResponse, so
            // they never hold up the reply.
            if (obj instanceof JSONObject == false) {
                continue;
            }
            final JsonData feeder = new JsonData((JSONObject) obj);
            String ta = feeder.obtainStringWithPath("ta");
            if (ta == null || ta.equals("")) {
                feeder.writeValue("error", "No ta defined.");
                continue;
            }
            String host = feeder.obtainStringWithPath("host");
            if (host == null || host.equals("")) {
                feeder.writeValue("error", "No host defined.");
                continue;
            }
            // The request body is an empty JSON object; the token comes back at
            // "ServiceData.Auth-Token" in the response.
            String url = HTTP + host + URL_REQUEST_AUTH_TOKEN;
            request(url, new JsonData(), 10000, new IAuthenticatorResponseListener() {
                @Override
                public void response(JsonData value, int statusCode, boolean error) {
                    if (error == true) {
                        Logging.error("[RequestAuthToken] Request error. Status code: " + statusCode);
                        feeder.writeValue("error", "Could not request authToken");
                    } else {
                        String authToken = value.obtainStringWithPath("ServiceData.Auth-Token");
                        if (authToken == null) {
                            Logging.error("[RequestAuthToken] No auth token defined.");
                            feeder.writeValue("error", "Request auth token error");
                        } else {
                            feeder.writeValue("authToken", authToken);
                        }
                    }
                    // Each callback tries to send. Only the callback that fills the last pending
                    // feeder actually sends.
                    sendAuthTokenResponse(payload);
                }
            });
        }
        // Covers the case where no request is pending, such as an empty array or when every feeder
        // failed the ta or host check. Here the reply goes out at once; otherwise this call finds
        // pending feeders and does nothing.
        sendAuthTokenResponse(payload);
    }

    // responses come async, so we have to send a response _after_ all services have responded, i.e. we have to wait for all services
    private synchronized void sendAuthTokenResponse(JsonData payload) {
        // The "_responseSent" flag, stored in the payload itself, stops a second send. Together
        // with synchronized, it makes sure the payload goes out exactly once even when callbacks
        // race.
        if (payload.obtainNonEmptyBooleanWithPath("_responseSent", false)) {
            return;
        }
        // Stays true only if every object entry already has an "error" or an "authToken". For
        // example, with three feeders where one has answered, the two pending ones set it to
        // false.
        boolean responseSent = true;
        for (Object obj : payload.obtainArrayWithPath("feeders")) {
            if (obj instanceof JSONObject == false) {
                continue;
            }
            JsonData feeder = new JsonData((JSONObject) obj);
            if (feeder.obtainStringWithPath("error") != null || feeder.obtainStringWithPath("authToken") != null) {
                continue;
            }
            responseSent = false;
        }
        if (responseSent == true) {
            payload.writeValue("_responseSent", true);
            moduleManager.sendMessage("scan", payload);
        }
    }

    /**
     * Repeats registration with the ask and device id already stored for this trust anchor instead
     * of asking the user for an app token.
     */
    private void handleReregisterTAPrompt(JsonData payload) {
        String ta = payload.obtainStringWithPath("ta");
        if (ta == null || ta.equals("")) {
            sendErrorMessage(payload, "No ta defined.");
            return;
        }
        // obtainEntry always supplies a device id (the stored one or the application's), so the
        // deviceId null check below guards only against that fallback returning null.
        JsonData entry = obtainEntry(ta);
        String ask = entry.obtainStringWithPath("ask");
        String deviceId = entry.obtainStringWithPath("deviceId");
        if (ask == null) {
            sendErrorMessage(payload, "No ask available.");
            return;
        }
        if (deviceId == null) {
            sendErrorMessage(payload, "No deviceId available.");
            return;
        }
        handleRegisterTA(payload, ask, deviceId);
    }

    /**
     * Shows the app-token dialog. An eight-character token entered there becomes the initial ask,
     * which registers the trust anchor under a new random device id.
     */
    private void handleRegisterTAPrompt(final JsonData payload) {
        String ta = payload.obtainStringWithPath("ta");
        if (ta == null || ta.equals("")) {
            sendErrorMessage(payload, "No ta defined.");
            return;
        }
        String feederName = payload.obtainStringWithPath("feederName");
        // Without an explicit name, the part after the first colon of the trust anchor is used;
        // for example, "a:kitchen:x" gives "kitchen". A ta without a colon leaves the name null.
        if (feederName == null) {
            String[] ss = ta.split(":");
            if (ss.length > 1) {
                feederName = ss[1];
            }
        }

        // The builder and view are prepared on the calling thread; creating, showing and wiring
        // the dialog happens in the UI-thread runnable below.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.prompt_apptoken, null, false);
        alertBuilder.setView(dialogView);

        final String finalFeederName = feederName;

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();

                TextView dialogInputDescriptionView = dialogView.findViewById(R.id.dialogInputDescription);
                String description = payload.obtainStringWithPath("dialogInputDescription");
                if (dialogInputDescriptionView != null && description != null) {
                    dialogInputDescriptionView.setText(description);
                }
                TextView titleView = dialogView.findViewById(R.id.title);
                String title = payload.obtainStringWithPath("dialogTitle");
                if (titleView != null && title != null) {
                    titleView.setText(title);
                }
                TextView messageView = dialogView.findViewById(R.id.message);
                String message = payload.obtainStringWithPath("dialogMessage");
                // With no "dialogMessage", the layout's own text is kept and the feeder name is
                // appended in parentheses.
                if (messageView != null) {
                    if (message == null) {
                        messageView.setText(messageView.getText().toString() + "(" + finalFeederName + ")");
                    } else {
                        messageView.setText(message);
                    }
                }
                View validate_click = dialogView.findViewById(R.id.validate_click);
                if (validate_click == null) {
                    Logging.error("No validate button defined.");
                    sendErrorMessage(payload, "Internal error.");
                    return;
                }
                validate_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View apptokenView = dialogView.findViewById(R.id.apptoken);
                        // Tokens that are not eight characters long return before dismiss, so the
                        // dialog stays open for another try while the error has already been sent
                        // back.
                        if (apptokenView instanceof EditText) {
                            String apptoken = ((EditText) apptokenView).getText().toString();
                            if (apptoken == null) {
                                sendErrorMessage(payload, "No app token defined.");
                                return;
                            }
                            if (apptoken.length() != 8) {
                                sendErrorMessage(payload, "Invalid app token.");
                                return;
                            }
                            // An error from an earlier invalid entry does not belong to this one.
                            payload.removeValueAtPath("error");
                            // Four copies of the eight-character token make 32 characters. Their
                            // 32 bytes in hex give a 64-character ask, which fromHex turns back
                            // into a 32-byte AES key.
                            String ask = toHex((apptoken + apptoken + apptoken + apptoken).getBytes());
                            // A fresh random device id is used for a first registration;
                            // re-registration reuses the stored one.
                            handleRegisterTA(payload, ask, createDeviceId());
                        } else {
                            sendErrorMessage(payload, "Internal error.");
                        }
                        // Reached after a registration attempt or an internal error; the
                        // registration result itself arrives later through the HTTP callback.
                        alertDialog.dismiss();
                    }
                });
                View abort_click = dialogView.findViewById(R.id.abort_click);
                if (abort_click == null) {
                    Logging.error("No abort button defined.");
                    sendErrorMessage(payload, "Internal error.");
                    return;
                }
                abort_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An abort is reported like any other error, in the payload's "error"
                        // field.
                        payload.writeValue("error", "Aborted.");
                        payload.writeValue("code", "data");
                        moduleManager.sendMessage("scan", payload);
                        alertDialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Issues an AST for the trust anchor, asking the user for approval unless a stored approval is
     * still valid or a local backend module is present.
     */
    private void handleCreateAccessTicketPrompt(final JsonData payload) {
        final String ta = payload.obtainStringWithPath("ta");
        if (ta == null) {
            sendErrorMessage(payload, "No ta defined.");
            return;
        }
        String name = payload.obtainStringWithPath("name");
        if (name == null) {
            name = ta;
        }
        String reason = payload.obtainStringWithPath("reason");
        if (reason == null) {
            sendErrorMessage(payload, "No reason defined.");
            return;
        }
        // Returns -1 when nothing is stored, and -1 always lies in the past, so the user is
        // prompted.
        long timestamp = obtainTimestamp(ta);
        // The approval window stored by an earlier dialog is still open, so the ticket is issued
        // without a prompt.
        if (timestamp > System.currentTimeMillis()) {
            if (Logging.hasInfoLogLevel()) {
                Logging.info("Access to to: " + ta + "(" + name + ")validated.");
            }
            handleCreateAccessTicket(payload);
            return;
        }

        // When a RenriraLocalBackend module is loaded, access is granted without a dialog and a
        // ten-minute window (600000 ms) is recorded.
        IMessageModule module = BaseApplication.obtainModuleManager().obtainMessageModule(RenriraLocalBackend.class);
        if (module != null) {
            updateTimestamp(ta, System.currentTimeMillis() + 10 * 60 * 1000);
            handleCreateAccessTicket(payload);
            return;
        }

        // The title, message and minutes views are looked up and filled here. If any of them is
        // missing or has the wrong type, an internal error is reported and no dialog is shown.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.prompt_authenticator, null, false);
        alertBuilder.setView(dialogView);

        View titleView = dialogView.findViewById(R.id.title);
        if (titleView instanceof TextView == false) {
            Logging.error("No message button defined.");
            sendErrorMessage(payload, "Internal error.");
            return;
        }
        ((TextView) titleView).setText(Resources.obtainStringResource(R.string.authenticator_request));

        View messageView = dialogView.findViewById(R.id.message);
        if (messageView instanceof TextView == false) {
            Logging.error("No message button defined.");
            sendErrorMessage(payload, "Internal error.");
            return;
        }
        ((TextView) messageView).setText((name + "\n" + reason));

        // The duration field defaults to ten minutes; the user can change it before confirming.
        View minutesView = dialogView.findViewById(R.id.minutes);
        if (minutesView instanceof EditText == false) {
            Logging.error("No minutesView button defined.");
            sendErrorMessage(payload, "Internal error.");
            return;
        }
        ((EditText) minutesView).setText("10");

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                View validate_click = dialogView.findViewById(R.id.validate_click);
                if (validate_click == null) {
                    Logging.error("No validate button defined.");
                    sendErrorMessage(payload, "Internal error.");
                    return;
                }
                validate_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View minutes = dialogView.findViewById(R.id.minutes);
                        if (minutes instanceof EditText) {
                            String minutesString = ((EditText) minutes).getText().toString();
                            // The default stays if the field does not parse as an integer, for
                            // example when it is empty or contains letters.
                            int minutesInt = 10;
                            try {
                                minutesInt = Integer.parseInt(minutesString);
                            } catch (NumberFormatException ignore) {
                            }
                            // For example, entering 5 stores now plus 300000 ms. Later requests
                            // for this ta inside that window skip the dialog.
                            long validTill = System.currentTimeMillis() + minutesInt * 60 * 1000L;
                            updateTimestamp(ta, validTill);
                        }
                        handleCreateAccessTicket(payload);
                        alertDialog.dismiss();
                    }
                });
                View abort_click = dialogView.findViewById(R.id.abort_click);
                if (abort_click == null) {
                    Logging.error("No abort button defined.");
                    sendErrorMessage(payload, "Internal error.");
                    return;
                }
                abort_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payload.writeValue("error", "Access denied.");
                        payload.writeValue("code", "data");
                        moduleManager.sendMessage("scan", payload);
                        alertDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Builds a ticket from the stored ask and the current time and returns it with the device id
     * under "result.AST" and "result.clientId".
     */
    private void handleCreateAccessTicket(JsonData payload) {
        String ta = payload.obtainStringWithPath("ta");
        if (ta == null) {
            sendErrorMessage(payload, "No ta defined.");
            return;
        }
        JsonData entry = obtainEntry(ta);
        String ask = entry.obtainStringWithPath("ask");
        String deviceId = entry.obtainStringWithPath("deviceId");
        if (ask == null) {
            sendErrorMessage(payload, "No ask available.");
            return;
        }
        if (deviceId == null) {
            sendErrorMessage(payload, "No deviceId available.");
            return;
        }
        // createAST returns null when the cipher or hash cannot be created or the key is rejected.
        String ast = createAST(ask, System.currentTimeMillis());
        if (ast == null) {
            Logging.error("Could not create ast.");
            sendErrorMessage(payload, "Internal error.");
            return;
        }
        payload.writeValue("result.clientId", deviceId);
        payload.writeValue("result.AST", ast);
        payload.writeValue("code", "data");
        moduleManager.sendMessage("scan", payload);
    }

    /**
     * Registers the device with the feeder at "host". It proves possession of the current ask by
     * sending an AST, then replaces the ask with the new one the feeder returns.
     */
    private void handleRegisterTA(final JsonData payload, final String ask, final String deviceId) {
        final String host = payload.obtainStringWithPath("host");
        final String ta = payload.obtainStringWithPath("ta");
        if (host == null || host.equals("")) {
            sendErrorMessage(payload, "No host defined.");
            return;
        }
        // The ticket is encrypted with the old ask, which is the app-token-derived ask on first
        // registration and the stored ask on re-registration.
        String ast = createAST(ask, System.currentTimeMillis());
        if (ast == null) {
            sendErrorMessage(payload, "Internal error.");
            return;
        }
        // The request is a PUT with a JSON body holding "AST" and "clientId" and has a 20-second
        // read timeout.
        final String url = HTTP + host + URL_REGISTER;
        JsonData data = new JsonData();
        data.writeValue("AST", ast);
        data.writeValue("clientId", deviceId);
        final long start = System.currentTimeMillis();

        // The callback runs on the UI thread. value is null whenever error is true because of a
        // transport or parse failure, so the error check has to come first.
        request(url, data, 20000, new IAuthenticatorResponseListener() {
            @Override
            public void response(JsonData value, int statusCode, boolean error) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("[Register] Register took: " + (System.currentTimeMillis() - start) + "ms");
                }
                if (error == true) {
                    Logging.error("[Register] Request error. Status code: " + statusCode);
                    sendErrorMessage(payload, "Register error.");
                    return;
                }
                // The new ask arrives as "iv:ciphertext" in hex, encrypted under the old ask,
                // together with a hex certificate and a hex signature over that exact string.
                String cryptedAsk = value.obtainStringWithPath("ASK");
                String certificate = value.obtainStringWithPath("trust.certificate");
                String signature = value.obtainStringWithPath("trust.signature");
                // The signature is checked before decrypting, so a reply that is not signed by a
                // certificate under the bundled root never changes the stored ask.
                if (verify(certificate, signature, cryptedAsk) == false) {
                    sendErrorMessage(payload, "Invalid signature.");
                    return;
                }

                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("ASK valid. Update ASK");
                }
                // The old ask is the key; decrypt returns null unless the plaintext carries a
                // matching SHA-256 check value.
                String newAsk = decrypt(cryptedAsk, ask);
                if (newAsk == null) {
                    sendErrorMessage(payload, "Could not get ask.");
                    return;
                }
                // Saves the new ask and device id under the trust anchor; later tickets and
                // re-registrations use them.
                updateASK(ta, newAsk, deviceId);
                payload.writeValue("code", "data");
                moduleManager.sendMessage("scan", payload);
            }
        });
    }

    /**
     * Deletes everything stored for the trust anchor (ask, device id and validity) and reports
     * success without contacting the feeder.
     */
    private void handleUnregisterTAWithPayload(JsonData payload) {
        String ta = payload.obtainStringWithPath("ta");
        if (ta == null || ta.equals("")) {
            sendErrorMessage(payload, "No ta defined.");
            return;
        }
        // The result of the file write is not checked; "success" is reported either way.
        removeASK(ta);
        payload.writeValue("success", true);
        payload.writeValue("code", "data");
        moduleManager.sendMessage("scan", payload);
    }

    /**
     * Reads the whole file, changes two fields under the trust anchor and rewrites the file, all
     * under stateLock so that no other update can come in between.
     */
    private boolean updateASK(String trustAnchor, String ask, String deviceId) {
        synchronized (stateLock) {
            JsonData entries = obtainEntries();
            entries.writeValue(trustAnchor + ".ask", ask);
            entries.writeValue(trustAnchor + ".deviceId", deviceId);
            String content = entries.toString();
            return BaseApplication.getFileHandler().write(content, "askKeys", FileHandler.PRIVATES, FileHandler.CREATE_PATH | FileHandler.OVERWRITE);
        }
    }

    private boolean removeASK(String trustAnchor) {
        synchronized (stateLock) {
            JsonData entries = obtainEntries();
            // Removes the whole subtree for the trust anchor, including "validTill", so a later
            // ticket request prompts again.
            entries.removeValueAtPath(trustAnchor);
            String content = entries.toString();
            return BaseApplication.getFileHandler().write(content, "askKeys", FileHandler.PRIVATES, FileHandler.CREATE_PATH | FileHandler.OVERWRITE);
        }
    }

    /**
     * Stores an absolute time in epoch milliseconds up to which tickets for this trust anchor are
     * issued without a prompt.
     */
    private boolean updateTimestamp(String trustAnchor, long time) {
        synchronized (stateLock) {
            JsonData entries = obtainEntries();
            entries.writeValue(trustAnchor + ".validTill", time);
            String content = entries.toString();
            return BaseApplication.getFileHandler().write(content, "askKeys", FileHandler.PRIVATES, FileHandler.CREATE_PATH | FileHandler.OVERWRITE);
        }
    }

    /**
     * Returns a fresh object with "ask" and "deviceId" for the trust anchor, built on every call
     * from the file's current content.
     */
    private JsonData obtainEntry(String trustAnchor) {
        synchronized (stateLock) {
            JsonData entries = obtainEntries();
            String ask = entries.obtainStringWithPath(trustAnchor + ".ask");
            // Also accepts an ask stored directly as a string at the trust anchor's own key
            // instead of under ".ask".
            if (ask == null) {
                ask = entries.obtainStringWithPath(trustAnchor);
            }
            String deviceId = entries.obtainStringWithPath(trustAnchor + ".deviceId");
            // Falls back to the application's device id when none is stored for this trust anchor.
            if (deviceId == null) {
                deviceId = BaseApplication.obtainDeviceId();
            }
            JsonData entry = new JsonData();
            entry.writeValue("ask", ask);
            entry.writeValue("deviceId", deviceId);
            return entry;
        }
    }

    /**
     * Returns the stored "validTill" time, or -1 when none is stored.
     */
    private long obtainTimestamp(String trustAnchor) {
        synchronized (stateLock) {
            JsonData entries = obtainEntries();
            if (entries == null) {
                return -1;
            }
            // -1 is also the result when the value is missing, so callers only need to compare
            // against the current time.
            Number validTill = entries.obtainNonEmptyNumberWithPath(trustAnchor + ".validTill", -1);
            return validTill.longValue();
        }
    }

    /**
     * Callers hold stateLock. A missing file or unparsable content gives an empty object, so a
     * corrupt file is treated like no registrations and is replaced by the next write.
     */
    private JsonData obtainEntries() {
        String content = BaseApplication.getFileHandler().readContent("askKeys", FileHandler.PRIVATES);
        if (content == null) {
            return new JsonData();
        }
        try {
            return new JsonData(content);
        } catch (JSONException e) {
            return new JsonData();
        }
    }

    /**
     * Sends payload as a JSON PUT to url and reports the result to responseListener on the UI
     * thread.
     */
    private void request(final String url, JsonData payload, int timeoutInMs, final IAuthenticatorResponseListener responseListener) {
        // Only the read timeout differs from the shared client; connect and write timeouts stay at
        // the base client's values.
        OkHttpClient client = pool.newBuilder().readTimeout(timeoutInMs, TimeUnit.MILLISECONDS).build();
        MediaType JSON = MediaType.parse("application/json");
        String body = payload.toString();
        RequestBody requestBody = RequestBody.create(body.getBytes(), JSON);
        Request request = new Request.Builder().put(requestBody).url(url).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Transport failures such as timeouts and refused connections are reported as
                // status 502 with no body.
                WallabyApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        responseListener.response(null, 502, true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on OkHttp's callback thread before switching to the UI thread,
                // because it is consumed while the response is still open.
                final String res = response.body().string();
                WallabyApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonData result = new JsonData(res);
                            // Non-2xx replies are still parsed and handed over, with error set to
                            // true and the real status code.
                            responseListener.response(result, response.code(), !response.isSuccessful());
                        } catch (JSONException e) {
                            responseListener.response(null, 502, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only if the hex-encoded feeder certificate was issued by the bundled root
     * certificate and its public key validates the hex signature over data.
     */
    private boolean verify(String certificate, String signature, String data) {
        String rootCertificatePem = BaseApplication.getFileHandler().readContent(FileHandler.joinPath("certs", "ClientCA-root.pem"), FileHandler.ASSETS);
        if (rootCertificatePem == null) {
            Logging.error("No root certificate available.");
            return false;
        }
        // The decoded feeder certificate text is put in front of the root PEM, and the feeder
        // certificate is parsed from the start of that combined text.
        certificate = new String(fromHex(certificate)) + rootCertificatePem;
        PublicKey publicKey = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate feederCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
            X509Certificate rootCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootCertificatePem.getBytes()));
            // Throws a GeneralSecurityException other than CertificateException when the root key
            // did not sign the feeder certificate; the second catch maps this to false.
            feederCertificate.verify(rootCertificate.getPublicKey());
            publicKey = feederCertificate.getPublicKey();
        } catch (CertificateException e) {
            Logging.error("Invalid public key.");
            return false;
        } catch (GeneralSecurityException e) {
            Logging.error("Certificate not issued by root certificate.");
            return false;
        }
        // The signature covers the encrypted ask string exactly as it was received, before any
        // decoding.
        return SignatureHelper.validateString(publicKey, data, fromHex(signature));
    }

    // ast = iv:aes(secretkey, time:sha256(time))
    private String createAST(String secretkey, long time) {
        // The ask is hex; for example, a 64-character ask becomes a 32-byte AES key.
        if (secretkey == null) {
            return null;
        }

        // The plaintext is the decimal millisecond time, followed by a colon and the lowercase hex
        // SHA-256 of that same decimal string. A 13-digit time therefore gives 13 + 1 + 64 = 78
        // bytes.
        String plain = String.valueOf(time);
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Logging.error("Could not get cipher: " + CIPHER);
            return null;
        }
        byte[] hash = createHash(plain);
        if (hash == null) {
            return null;
        }
        String sign = toHex(hash);

        SecretKeySpec secretKey = new SecretKeySpec(fromHex(secretkey), "AES");
        SecureRandom secureRandom = new SecureRandom();
        // A new random IV is made for each ticket, so the same time and key do not produce the
        // same ciphertext. It is sent in clear in front of the ciphertext.
        byte[] iv = secureRandom.generateSeed(16); // generate a random 16byte initialisation vector
        IvParameterSpec initializationVector = new IvParameterSpec(iv);
        try {
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, initializationVector);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            Logging.error("Invalid key.");
            return null;
        }
        // Only update is called; in counter mode each input byte maps to one output byte, with no
        // padding step.
        byte[] encryptedPart = cipher.update((plain + ":" + sign).getBytes());

        // The result has the form "ivhex:cipherhex", the same layout that decrypt expects from the
        // feeder.
        return toHex(iv) + ":" + toHex(encryptedPart);         // iv:encrypted
    }

    /**
     * Undoes createAST's format. input must be "ivhex:cipherhex" and secretkey the hex key; the
     * result is the plaintext's first field, and only if the second field is its SHA-256 in hex.
     */
    private String decrypt(String input, String secretkey) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Logging.error("Could not get cipher: " + CIPHER);
            return null;
        }

        // A missing or extra colon is rejected before any hex is decoded.
        String[] inputAsArray = input.split(":");
        if (inputAsArray.length != 2) {
            Logging.error("No valid crypted ask.");
            return null;
        }
        byte[] iv = fromHex(inputAsArray[0]);
        byte[] crypted = fromHex(inputAsArray[1]);

        SecretKeySpec secretKey = new SecretKeySpec(fromHex(secretkey), "AES");
        IvParameterSpec initializationVector = new IvParameterSpec(iv);
        try {
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, initializationVector);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            Logging.error("Invalid key.");
            return null;
        }
        byte[] decrypted = cipher.update(crypted);
        String decryptedText = new String(decrypted);
        // The decrypted text has to split into exactly two fields, so a plaintext value that
        // itself contains a colon is rejected.
        String[] parts = decryptedText.split(":");
        if (parts.length != 2) {
            Logging.error("Invalid decrypted string.");
            return null;
        }
        String plain = parts[0];
        String sign = parts[1];
        byte[] hash = createHash(plain);
        if (hash == null) {
            return null;
        }
        String compare = toHex(hash);
        // A wrong key in counter mode yields garbage rather than an exception; this hash
        // comparison is what detects it.
        if (compare.equals(sign) == false) {
            Logging.error("Invalid hash: " + compare + " != " + sign);
            return null;
        }
        return plain;
    }

    /**
     * Writes two hex digits per byte, and negative bytes come out as their unsigned value; for
     * example, {10, -1} becomes "0aff". The result is lowercase to match the feeder's hashes.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Turns hex into bytes, two characters per byte; characters that are not hex make
     * Integer.parseInt throw NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        // An odd length gets a leading zero; for example, "abc" becomes "0abc" and decodes to
        // {0x0a, 0xbc}.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255 for two hex digits, and the cast keeps the low eight bits;
            // for example, "ff" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns the SHA-256 of the string's bytes in the platform default charset, or null if the
     * algorithm cannot be loaded.
     */
    private byte[] createHash(String value) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logging.error("Could not create SHA-256 hash");
            return null;
        }
        messageDigest.reset();
        return messageDigest.digest(value.getBytes());
    }

    /**
     * All failures take this path: the reason goes into "error" and the payload goes back to the
     * caller as data.
     */
    private void sendErrorMessage(JsonData payload, String error) {
        Logging.error("Send error message: " + error);
        payload.writeValue("error", error);
        payload.writeValue("code", "data");
        moduleManager.sendMessage("scan", payload);
    }

    /**
     * Random UUID used as the client id for a first registration through the app-token dialog.
     */
    private String createDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Receives a parsed JSON reply, the HTTP status and a failure flag on the UI thread; value is
     * null on transport or parse failure.
     */
    private interface IAuthenticatorResponseListener {
        void response(JsonData value, int statusCode, boolean error);
    }
}
