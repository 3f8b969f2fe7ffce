/*
 * Runs the backend's JavaScript in a hidden WebView loaded from bundled assets and bridges
 * messages both ways. The constructor picks a template language and builds the backend and
 * frontend paths; applicationStart or moduleDidReload then calls initialize, which creates the
 * WebView and loads the backend page. Outgoing messages are wrapped as JSON and evaluated as a
 * WallabyBackend.emit call, with a timer that restarts the backend unless backendResponseReceived
 * cancels it in time. The page calls back through the Android interface, and those calls are moved
 * to the UI thread before they reach handleBackendMessage or announce the connection.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.module.logic.backend.ISentConfirmationReceiver;
import de.wellavel.wallaby.android_lib.module.logic.backend.WallabyBackend;
import de.wellavel.wallaby.android_lib.module.logic.backend.WallabyLocalWebClient;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

import org.json.JSONException;

/**
 * Runs the backend locally in a hidden WebView and talks to it via JavaScript.
 */
public class LocalBackend extends WallabyBackend implements IPathProvider {

    private static final String JS_INTERFACE = "Android";
    private static final String UNDEFINED = "undefined";
    private static final String NULL = "null";
    private static final String EMIT_PREFIX = "WallabyBackend.emit(";
    private static final String APPENDIX = ");";
    private static final long DEFAULT_TIMEOUT = 5000;
    private static final String TIMEOUT = "timeout";
    private static final String BACKEND = "mobile-backend";
    private static final String TEMPLATES = "templates";
    private static final String CODE = "code";
    private static final String HELO = "helo";
    private static final String EMPTY = "";
    private static final String ABOUT_BLANK = "about:blank";
    private static final String MINIFIED = "minified";
    private static final String BACKEND_PART = "backendPart";
    private static final String FRONTEND_PART = "frontendPart";
    private static final String OPTIONS = "options";
    private static final String ASYNC = "async";
    private static final String FRONTEND = "mobile-frontend";
    private static final boolean DEFAULT_MINIFIED = true;
    private static final String BACKEND_FOLDER = "backendFolder";

    // timeout after which a missing response restarts the backend
    private long timeout = DEFAULT_TIMEOUT;

    private String backendFolder;

    /**
     * Null until the first applicationStart or moduleDidReload and again after unload; sendMessage
     * drops messages while it is null.
     */
    private WebView backend = null;

    private final CancelableTimer responseTimeoutTimer = new CancelableTimer();

    /**
     * Entries found under the backend part's templates folder, used as the set of available
     * languages.
     */
    private Set<String> supportedLanguages;

    /**
     * Both paths are built once in the constructor from the same folder, minified flag and
     * language, and stay unset if the constructor stops on an error.
     */
    protected String localBackendPath;
    protected String webViewPath;

    public LocalBackend(Application application, ModuleManager moduleManager, JsonData config) {
        super(application, moduleManager, config);

        timeout = config.obtainNonEmptyNumberWithPath(TIMEOUT, DEFAULT_TIMEOUT).longValue();
        backendFolder = config.obtainNonEmptyStringWithPath(BACKEND_FOLDER, EMPTY);

        String backendPart = config.obtainNonEmptyStringWithPath(BACKEND_PART);
        String templatesFolderPath = FileHandler.joinPath(backendFolder, TEMPLATES, backendPart);

        supportedLanguages = BaseApplication.getFileHandler().listAsSet(templatesFolderPath, FileHandler.ASSETS);
        // A null set ends the app with an error and leaves both paths unset.
        if (supportedLanguages == null) {
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode46);
            return;
        }

        // Example: if the device language has no folder but fallbackLanguage does, the fallback is
        // used; if neither has one, the app is closed.
        String language = obtainLanguageString();
        if (!supportedLanguages.contains(language)) {
            language = fallbackLanguage;
            if (!supportedLanguages.contains(fallbackLanguage)) {
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode39);
                return;
            }
        }

        boolean minified = config.obtainNonEmptyBooleanWithPath(MINIFIED, DEFAULT_MINIFIED);

        localBackendPath = IPathProvider.Utils.createLocalBackendPath(
                backendFolder,
                backendPart,
                minified,
                language,
                BACKEND);

        webViewPath = IPathProvider.Utils.createLocalBackendPath(backendFolder,
                config.obtainNonEmptyStringWithPath(FRONTEND_PART),
                minified,
                language,
                FRONTEND);
    }

    @Override
    public void unload() {
        // Destroying the WebView releases it; a later applicationStart or moduleDidReload builds a
        // fresh one through initialize.
        if (backend != null) {
            backend.destroy();
        }
        backend = null;
    }

    @Override
    public String obtainFrontendPath() {
        // Example: with device id and token set, the path ends in
        // &embedded=android&edid=<id>&authToken=<token> after the path's own query; each parameter
        // is left out when null.
        StringBuffer path = new StringBuffer();
        path.append(webViewPath);
        path.append("&embedded=android");
        if (BaseApplication.obtainDeviceId() != null) {
            path.append("&edid=");
            path.append(BaseApplication.obtainDeviceId());
        }
        if (getAuthenticationToken() != null) {
            path.append("&authToken=");
            path.append(getAuthenticationToken());
        }
        return path.toString();
    }

    @Override
    public void message(String messageName, JsonData data) {
        // The superclass sees every message first; the branches below only add the response timer
        // and the WebView lifecycle.
        super.message(messageName, data);

        // backend tasks are finished
        if (messageName.equals("backendResponseReceived")) {
            // backend did respond -> cancel timer
            responseTimeoutTimer.cancel();
        } else if (messageName.equals("applicationStart")) {
            initialize();
        } else if (messageName.equals("moduleDidReload")) {
            // restart here
            initialize();
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("backendResponseReceived");
        keys.add("applicationStart");
        keys.add("moduleDidReload");
        return super.messageKeys(keys);
    }

    @Override
    public void sendMessage(final String messageName, final JsonData options, final ISentConfirmationReceiver receiver) {
        // Example: options {"code": "helo"} become a payload holding those options under options
        // together with async false, and the evaluated script is WallabyBackend.emit(<that
        // payload>);.
        final JsonData data = new JsonData();
        data.writeValue(OPTIONS, options);
        data.writeValue(ASYNC, false);

        WallabyApplication.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                /**
                 * Schedule a delayed task to restart the backend in case of a timeout.
                 * Do not restart the backend when sending a data request.
                 */
                if (!data.obtainNonEmptyStringWithPath(OPTIONS + "." + CODE).equals("data")) {
                    // Only backendResponseReceived cancels this timer; when it fires, the restart
                    // and queue-clearing messages go out before initialize replaces the WebView.
                    // It is armed before the null check below, so even a dropped message can lead
                    // to a restart.
                    responseTimeoutTimer.schedule(new Runnable() {
                        public void run() {
                            moduleManager.sendMessage("backendRestart");
                            moduleManager.sendMessage("backendEmptyQueue");
                            initialize();
                        }
                    }, timeout);
                }

                StringBuffer code = new StringBuffer();
                code.append(EMIT_PREFIX);
                code.append(data.toString());
                code.append(APPENDIX);

                if (backend == null) {
                    Logging.error("No backend available. Skip message.");
                    return;
                }

                // The result of the evaluated script is not used; replies come back later through
                // the emit bridge method.
                backend.evaluateJavascript(code.toString(), new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });

        // backend took the message
        receiver.sent(true);
    }

    private void initialize() {
        // The old WebView is pointed at about:blank before it is replaced, which stops its page;
        // it is not destroyed here.
        if (backend != null) {
            backend.loadUrl(ABOUT_BLANK);
        }

        backend = new WebView(application);
        // The WebView is not added to any layout here; GONE keeps it invisible, and it only serves
        // as a JavaScript runtime.
        backend.setVisibility(View.GONE);

        // Remote debugging of WebView contents is turned on only at debug log level and on API 19
        // or later, where the call exists.
        if (Logging.hasDebugLogLevel()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        WebSettings settings = backend.getSettings();
        // JavaScript, DOM and database storage, the app cache and file-URL access are enabled so
        // the backend page loaded from local files can run and reach other local files.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);

        // The page reaches this handler as window.Android, calling Android.initialized() and
        // Android.emit(name, json).
        backend.addJavascriptInterface(new JavaScriptHandler(this), JS_INTERFACE);

        backend.setWebViewClient(new WallabyLocalWebClient(localBackendPath));

        backend.loadUrl(localBackendPath);
    }

    /**
     * Methods marked JavascriptInterface are invoked on a WebView background thread, which is why
     * both targets post their work to the UI thread.
     */
    private class JavaScriptHandler {

        LocalBackend backend;

        public JavaScriptHandler(LocalBackend backend) {
            super();

            this.backend = backend;
        }

        @JavascriptInterface
        public void initialized() {
            backend.initialized();
        }

        @JavascriptInterface
        public void emit(String messageName, String json) {
            backend.emit(messageName, json);
        }
    }

    /**
     * Greets the backend with a scan message whose code is helo plus the standard scan arguments,
     * then broadcasts connected, which for example removes the disconnected overlay.
     */
    private void initialized() {
        WallabyApplication.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                JsonData message = new JsonData();
                message.writeValue(CODE, HELO);

                sendMessage("scan", addScanStandardArguments(message));

                moduleManager.sendMessage("connected", new JsonData());
            }
        });
    }

    private void emit(final String messageName, final String json) {
        WallabyApplication.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                JsonData data;
                try {
                    // The JavaScript side may pass null or undefined as text; both become an empty
                    // JsonData rather than a parse error.
                    if (json.equals(NULL) || json.equals(UNDEFINED)) {
                        handleBackendMessage(messageName, new JsonData());
                        return;
                    } else {
                        data = new JsonData(json);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged together with the message name, and the message is
                    // dropped.
                    Logging.error("Invalid json message for messageType: " + messageName);
                    return;
                }
                handleBackendMessage(messageName, data);
            }
        });
    }

    @Override
    public String obtainBackendFolder() {
        return backendFolder;
    }
}
