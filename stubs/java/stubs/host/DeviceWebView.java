package stubs.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's web view engine, as far as {@link Device} needs it: Robolectric's web
 * view keeps only the last script evaluated, this one every script not yet run by the page.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    private final List<Object[]> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(new Object[]{script, callback});
        }
    }

    /**
     * The scripts evaluated since the last call, each as {script, callback}.
     */
    public List<Object[]> takeScripts() {
        synchronized (scripts) {
            List<Object[]> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
