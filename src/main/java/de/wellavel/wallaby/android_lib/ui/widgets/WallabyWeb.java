/*
 * Hosts a web front end inside a WebView and connects it to the app's module messaging in both
 * directions. Outgoing messages are turned into JavaScript calls by evaluateMessage and queued in
 * jsCalls. They run only after the page has called ready() through the WallabyUI bridge. The first
 * queued script also triggers the one-time WebView setup and page load in init. Calls from the
 * page arrive on JavaScriptHandler and are passed to the module manager, and after lock() no
 * further queued script is executed.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.module.logic.backend.WallabyLocalWebClient;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class WallabyWeb extends WebView implements IWallabyView {
    /**
     * These are the pieces of the call built by evaluateMessage: type "screen" with data
     * {"name":"home"} becomes Wallaby.event("screen",{"name":"home"});.
     */
    private static final String PREFIX = "Wallaby.event(\"";
    private static final String COMMA = "\",";
    private static final String APPENDIX = ");";
    private static final String NAME = "name";
    private static final String WEB_VIEW_CACHE = "webviewCache";
    /**
     * JavaScriptHandler is exposed to the page under this name, so page scripts call
     * WallabyUI.ready(), WallabyUI.emit(json) and WallabyUI.screenReady().
     */
    private static final String WALLABY_UI = "WallabyUI";

    /**
     * Holds the absolute path of the app's internal files directory, set in init; it stays null
     * until the first script triggers initialisation.
     */
    protected String documentsDir;

    /**
     * Set once the page reports ready; until then scripts only accumulate in jsCalls.
     */
    private boolean ready = false;
    /**
     * Guards the one-time call to init from evaluateJavascript(String).
     */
    private boolean initialized = false;
    /**
     * Holds scripts waiting to run in the page, in arrival order; it is filled by callers, drained
     * by runnables posted to the UI thread and cleared by lock().
     */
    private ConcurrentLinkedQueue<String> jsCalls = new ConcurrentLinkedQueue<>();
    /**
     * Set by lock() and checked before each queued script is run; nothing in this class sets it
     * back to false.
     */
    private boolean locked;

    private Utils utils;


    @Override
    public Utils getUtils() {
        return utils;
    }


    public WallabyWeb(Context context) {
        this(context, null);
    }

    public WallabyWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        // WebViewUtils keeps the interaction state and routes configureInteraction calls back to
        // this view.
        this.utils = new WebViewUtils(this, context, attrs);
    }

    @Override
    public void displayInteractionName(String interactionName) {
        // ignore this here
    }

    @Override
    public void configurationChange(JsonData contextJson, JsonData interaction) {
    }

    /**
     * Every configured interaction reaches the page as a complete screen message built from
     * contextJson; the interaction argument is not used here.
     */
    @Override
    public void configureInteraction(JsonData contextJson, JsonData interaction) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Configure web");
        }
        evaluateMessage("screen", contextJson);
    }

    /**
     * Discards scripts still waiting and stops the drain loop; scripts added later are still
     * queued but are not run.
     */
    protected void lock() {
        jsCalls.clear();
        locked = true;
    }

    /**
     * Must run on the UI thread because it changes WebView settings and loads the page. It is
     * reached from the first evaluateJavascript(String) call rather than from the constructor.
     */
    private void init(Context context) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Initialize web view...");
        }

        documentsDir = context.getFilesDir().getAbsolutePath();
        addJavascriptInterface(new JavaScriptHandler(), WALLABY_UI);

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPadding(0, 0, 0, 0);

        // WebView debugging is a process-wide switch, so enabling it here affects every WebView in
        // the app.
        if (Logging.hasDebugLogLevel()) {
            setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //noinspection deprecation
        webSettings.setDatabaseEnabled(true);
        //noinspection deprecation
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        //noinspection deprecation
        webSettings.setAppCachePath(new File(context.getCacheDir(), WEB_VIEW_CACHE).getAbsolutePath());
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fixes text scaling at 100 percent so the system font size setting does not resize the
        // page.
        webSettings.setTextZoom(100);

        // Without a path provider the app is closed with an error, and the WebView gets no client
        // and loads no page.
        IPathProvider pathProvider = (IPathProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IPathProvider.class);
        if (pathProvider == null) {
            Logging.error("No path provider found.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode14);
            return;
        }
        String fallbackPath = pathProvider.obtainFrontendPath();
        if (fallbackPath != null) {
            setWebViewClient(new WallabyLocalWebClient(fallbackPath));
            // Grants every resource the page requests, on the UI thread.
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    WallabyApplication.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            request.grant(request.getResources());
                        }
                    });
                }
            });
            if (fallbackPath.startsWith("file://")) {
                webSettings.setAllowFileAccess(true);
                webSettings.setAllowFileAccessFromFileURLs(true);
            }
            loadUrl(fallbackPath);
        } else {
            Logging.error("No path provided for webview.");
        }
    }

    /**
     * Page JavaScript calls these methods off the UI thread, so each one only delegates to the
     * outer view.
     */
    private class JavaScriptHandler {
        @JavascriptInterface
        public void ready() {
            WallabyWeb.this.ready();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void emit(final String actionJSONString) {
            WallabyWeb.this.emit(actionJSONString);
        }

        @JavascriptInterface
        public void screenReady() {
            WallabyWeb.this.screenReady();
        }
    }

    @SuppressWarnings("unused")
    protected void screenReady() {
    }

    /**
     * Parses the page's action JSON on the UI thread and forwards it to the module manager as a
     * "scan" message; malformed JSON closes the app with an error.
     */
    protected void emit(final String actionJSONString) {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonData actionObject = new JsonData(actionJSONString);
                    if (Logging.hasDebugLogLevel()) {
                        Logging.info("Send Event " + actionObject.obtainStringWithPath(NAME));
                    }
                    BaseApplication.obtainModuleManager().sendMessage("scan", actionObject);
                } catch (JSONException e) {
                    Logging.error("Emit invalid action.");
                    UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode37);
                }
            }
        });
    }

    /**
     * Called when the page reports it is ready; it drains everything queued since init, including
     * the first screen that triggered the page load.
     */
    private void ready() {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("WebView is ready.");
        }

        ready = true;
        evaluateJavascriptFromQueue();
    }

    /**
     * Builds the Wallaby.event call and hands it to evaluateJavascript(String) on the UI thread,
     * directly when already there and by posting otherwise.
     */
    protected void evaluateMessage(String messageType, JsonData dataJSONObject) {
        if (Logging.hasDebugLogLevel()) {
            if (messageType.equals("screen")) {
                Logging.debug("Send message to webView: Type: screen ScreenName: " + dataJSONObject.obtainNonEmptyStringWithPath(NAME));
            } else {
                Logging.debug("Send message to webview: Type: " + messageType);
            }
        }

        final StringBuilder evaluateString = new StringBuilder();
        evaluateString.append(PREFIX);
        evaluateString.append(messageType);
        evaluateString.append(COMMA);
        // The JSON is inserted as a JavaScript object literal, not as a string, so no quoting is
        // applied.
        evaluateString.append(dataJSONObject.toString());
        evaluateString.append(APPENDIX);

        if (BaseApplication.runningOnUIThread()) {
            evaluateJavascript(evaluateString.toString());
        } else {
            BaseApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(evaluateString.toString());
                }
            });
        }
    }

    /**
     * This one-argument variant queues the script; the WebView's two-argument evaluateJavascript
     * runs it later in evaluateJavascriptFromQueue.
     */
    protected void evaluateJavascript(String script) {
        if (!initialized) {
            initialized = true;
            // has to be called on UIThread
            init(utils.getContext());
        }

        jsCalls.add(script);

        // Before ready, the script simply waits and ready() will drain it.
        if (ready) {
            evaluateJavascriptFromQueue();
        }
    }

    /**
     * Runs queued scripts in order on the UI thread until the queue is empty. Each script is
     * removed by poll before the lock check, so a script polled after locking is discarded.
     */
    private void evaluateJavascriptFromQueue() {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                while (!jsCalls.isEmpty()) {
                    String js = jsCalls.poll();

                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Send screen to webview: " + js);
                    }

                    // validate here because we might be locked by now
                    if (locked) {
                        Logging.info("WebView is locked. Ignore message.");
                        break;
                    }

                    // The two-argument WebView method executes the script, and the returned value
                    // is ignored.
                    evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String jsReturnValue) {
                            // Method call can result in a string which contains the return value
                        }
                    });
                }
            }
        });
    }

    /**
     * Utils subclass that records the interaction and, while the view is still available, the
     * screen context, before delegating to the view.
     */
    private class WebViewUtils extends Utils {
        public WebViewUtils(IWallabyView view, Context context) {
            super(view, context);
        }

        public WebViewUtils(IWallabyView view, Context context, AttributeSet attrs) {
            super(view, context, attrs);
        }

        @Override
        public void configureInteraction(JsonData contextJson, JsonData interaction) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("setInteraction for interaction: \"" + interactionName + "\"");
            }
            this.interaction = interaction;

            // If the view is no longer available, only the interaction is stored and the screen is
            // left unchanged.
            IWallabyView rendererView = view.get();
            if (rendererView == null) {
                return;
            }
            this.screen = contextJson;
            rendererView.configureInteraction(contextJson, interaction);
        }
    }
}
