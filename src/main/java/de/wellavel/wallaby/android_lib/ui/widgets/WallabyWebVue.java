/*
 * Variant for a page that talks through a wallaby.connection.client object. Outgoing messages are
 * wrapped in a name/payload envelope and passed as a string. Actions from the page are dispatched
 * under their own name instead of as a "scan" message. Routing, hiding, locking and the ready
 * check are inherited unchanged.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class WallabyWebVue extends WallabyWebFallback {

    public WallabyWebVue(Context context) {
        this(context, null);
    }

    public WallabyWebVue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the base version this runs on the calling bridge thread and sends the payload
     * dictionary under the action's name, so {"name":"next","payload":{}} becomes message "next";
     * malformed JSON is ignored.
     */
    @Override
    protected void emit(final String actionJSONString) {
        try {
            JsonData actionObject = new JsonData(actionJSONString);
            BaseApplication.obtainModuleManager().sendMessage(actionObject.obtainNonEmptyStringWithPath("name"), actionObject.obtainNonEmptyDictionaryWithPath("payload"));
        } catch (JSONException e) {

        }
    }

    @Override
    protected void evaluateMessage(String messageType, JsonData dataJSONObject) {
        if (Logging.hasDebugLogLevel()) {
            if (messageType.equals("screen")) {
                Logging.debug("[WallabyWebVue] Send message to webView: Type: screen ScreenName: " + dataJSONObject.obtainNonEmptyStringWithPath("name"));
            } else {
                Logging.debug("[WallabyWebVue] Send message to webview: Type: " + messageType);
            }
        }

        final StringBuilder evaluateString = new StringBuilder();
        // For type "end" with data {} the script becomes
        // wallaby.connection.client.receiveMessage("{ \"name\":\"end\", \"payload\": {} }");.
        evaluateString.append("wallaby.connection.client.receiveMessage(");
        // The message goes in as a quoted string literal, so its quotes and backslashes are
        // escaped.
        evaluateString.append(JSONObject.quote("{ \"name\":\"" + messageType + "\", \"payload\": " + dataJSONObject.toString() + " }"));
        evaluateString.append(");");

        // Thread handling matches the base class, so the queue, the ready gate and the lazy init
        // still apply.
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

    @Override
    protected void evaluateJavascript(String script) {
        super.evaluateJavascript(script);
    }

}
