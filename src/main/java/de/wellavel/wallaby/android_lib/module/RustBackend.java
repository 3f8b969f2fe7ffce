/*
 * Connects the app's message bus to a native library named by the library setting. The constructor
 * loads that library and passes it the app's files directory. On applicationStart, unless
 * skipThreads is set, one thread runs the native start() and a second polls event() for JSON
 * strings of the form {name, payload}, forwarding each one to the module manager as a message. In
 * the other direction, registered messages are wrapped in the same shape, tagged with the device
 * id and passed to send_event once started is set.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

import org.json.JSONException;

public class RustBackend extends MessageModule implements IPathProvider {

    /**
     * The start thread writes this flag and message() reads it on the caller's thread, so volatile
     * makes the change visible across the two threads.
     */
    private volatile boolean started = false;

    private static final String BACKEND_FOLDER = "backendFolder";

    private static final String EMPTY = "";

    /**
     * These are native entry points bound from the loaded library. start is called once on its own
     * thread, event is polled in a loop on another thread with null treated as no event, and
     * send_event receives each outgoing JSON string.
     */
    public static native void start();

    public static native String event();

    public static native void send_event(final String event);

    public static native void provideDocumentsDir(final String documents);

    public RustBackend(final Application application, final ModuleManager manager, final JsonData settings) {
        super(application, manager, settings);
        String libraryName = settings.obtainStringWithPath("library");
        if (libraryName == null) {
            throw new RuntimeException("Using the RustBackend class requires the 'library' setting to be specified!");
        }
        // The library must be loaded before provideDocumentsDir is called, because native methods
        // only bind after loading.
        System.loadLibrary(libraryName);
        provideDocumentsDir(application.getFilesDir().getAbsolutePath());
    }

    private void startBackend() {
        // With skipThreads set, neither thread starts, started stays false, and every later
        // message is logged and dropped.
        if (!settings.obtainNonEmptyBooleanWithPath("skipThreads")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // started is set before start() is called, so messages arriving from then on
                    // are forwarded even while start() is still running.
                    started = true;
                    start();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        String event = event();
                        // No event this time; the loop goes on waiting for the next.
                        if (event == null) {
                            continue;
                        }
                        try {
                            // Each event must parse as JSON with a name and a payload dictionary.
                            // The name becomes the message key, so {"name":"x","payload":{...}}
                            // reaches other modules as message x.
                            JsonData jsonEvent = new JsonData(event);
                            String eventType = jsonEvent.obtainStringWithPath("name");
                            JsonData payload = jsonEvent.obtainNonEmptyDictionaryWithPath("payload");
                            BaseApplication.obtainModuleManager().sendMessage(eventType, payload);
                        } catch (JSONException e) {

                        }
                    }
                }
            }).start();
        }

    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("applicationStart")) {
            startBackend();
        } else if (key.equals("scan")) {
            // For scan messages the scanned code replaces the key, so a scan with code "foo" is
            // forwarded as message "foo". Codes that start with a dot are dropped here.
            key = payload.obtainNonEmptyStringWithPath("code");
            if (key.startsWith(".")) {
                return;
            }
        }
        // applicationStart also reaches this check after creating the threads, and it is forwarded
        // only if the start thread has already set started.
        if (!started) {
            Logging.error("Backend is not yet started. Message is ignored: " + key);
            return;
        }

        // This adds edid to the caller's own payload object before the payload is wrapped.
        payload.writeValue("edid", BaseApplication.obtainDeviceId());
        JsonData jsonData = new JsonData();
        jsonData.writeValue("name", key);
        jsonData.writeValue("payload", payload);

        // The backend receives one string shaped like {"name": key, "payload": {..., "edid": id}}.
        send_event(jsonData.toString());
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("applicationStart");
        keys.add("scan");
        keys.add("applicationResume");
        keys.add("prepareReconfigureScreen");
        keys.add("action/genericAction");
        return super.messageKeys(keys);
    }

    @Override
    public String obtainBackendFolder() {
        return "www";
    }

    @Override
    public String obtainFrontendPath() {
        // Resolves to the assets root joined with www/index.html, the same folder name that
        // obtainBackendFolder returns.
        return FileHandler.joinPath(false, BaseApplication.getFileHandler().obtainRootPath(FileHandler.ASSETS, true), "www", "index.html");
    }
}
