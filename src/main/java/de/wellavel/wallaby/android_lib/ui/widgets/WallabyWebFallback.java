/*
 * Subscribes this web view to module-manager messages and forwards selected ones to the page. It
 * is registered only while not hidden. It routes interaction updates, flagged screen updates and
 * end messages into evaluateMessage, and locks the script queue when a module reloads. When the
 * page reports its screen is ready, it runs a small WebGL canvas script and then sends
 * "layoutReady".
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class WallabyWebFallback extends WallabyWeb implements IMessageModule {
    private static final String UPDATE = "update";
    /**
     * Creates a canvas, clears it once with WebGL if a context is available, waits for that to
     * finish and removes the canvas again; the callback does not read the result true.
     */
    private static final String READY_CHECK_STRING = "var readyCanvas = document.createElement('canvas');" +
            "readyCanvas.setAttribute('id','readyCanvas');document.body.appendChild(readyCanvas);" +
            "var readyCanvasContext = readyCanvas.getContext('webgl');" +
            "if (readyCanvasContext) {" +
            "readyCanvasContext.clearColor(1.0,0.0,0.0,1.0);" +
            "readyCanvasContext.finish();" +
            "}" +
            "readyCanvas = document.getElementById('readyCanvas');" +
            "document.body.removeChild(readyCanvas);" +
            "true;";

    protected boolean hidden;

    /**
     * Registration follows visibility: hiding deregisters this view and showing registers it. The
     * constructors do not register, so setHidden(false) is what subscribes it to the keys from
     * messageKeys.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden) {
            BaseApplication.obtainModuleManager().deregisterModule(this);
        } else {
            BaseApplication.obtainModuleManager().registerModule(this);
        }
    }

    public WallabyWebFallback(Context context) {
        this(context, null);
    }

    public WallabyWebFallback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void message(String messageType, JsonData dataJSONObject) {
        if (this.hidden) {
            return;
        }
        if (messageType.equals("interactionValueUpdate")) {
            evaluateMessage(messageType, dataJSONObject);
        } else if (messageType.equals("screen")) {
            // Only screens flagged with update=true are forwarded, and a missing flag counts as
            // false.
            if (dataJSONObject.obtainNonEmptyBooleanWithPath(UPDATE, false)) {
                evaluateMessage(messageType, dataJSONObject);
            } else {
                // ignore update
                // in the web we always update the whole screen at once
            }
        } else if (messageType.equals("end")) {
            evaluateMessage(messageType, dataJSONObject);
        } else if (messageType.equals("moduleWillReload")) {
            // Stops further scripts from running in the page while the module reloads.
            lock();
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("interactionValueUpdate");
        keys.add("screen");
        keys.add("end");
        keys.add("moduleWillReload");
        return keys;
    }

    /**
     * Runs on the UI thread. The callback fires once the check script has been evaluated, and
     * layoutReady is then posted back to the UI thread.
     */
    @Override
    protected void screenReady() {
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(READY_CHECK_STRING, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        BaseApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseApplication.obtainModuleManager().sendMessage("layoutReady");
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void configureInteraction(JsonData contextJson, JsonData interaction) {
        Logging.error("Test");
    }

    public void updateSingleInteraction(JsonData interaction) {
        // we don't handle that case here.
    }

    /**
     * Sends a full screen only when the update flag is absent or false, the opposite case from the
     * screen branch in message().
     */
    public void updateWallabyContext(JsonData contextJson) {
        if (!contextJson.obtainNonEmptyBooleanWithPath(UPDATE, false)) {
            evaluateMessage("screen", contextJson);
        }
    }
}
