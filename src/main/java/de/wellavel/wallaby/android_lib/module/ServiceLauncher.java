/*
 * On applicationStart, starts one Android service for each top-level key in this module's
 * settings, treating each key as a fully qualified class name. If the key's value is a JSON
 * object, its modules dictionary is passed to the service as a string extra named modules.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.Intent;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLauncher extends MessageModule {

    public ServiceLauncher(Application application, ModuleManager moduleManager,
                           JsonData settings) {
        super(application, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("applicationStart");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals("applicationStart")) {
            handleApplicationStart();
        }
    }

    private void handleApplicationStart() {
        // Each name is handled on its own, so a bad key or a missing class skips only that entry.
        for (Object entryKey : settings.obtainNames()) {
            if (!(entryKey instanceof String)) {
                Logging.warn("Invalid json key in settings.");
                continue;
            }
            String className = (String) entryKey;
            JsonData serviceSettings = null;
            try {
                // If the value is not a JSON object or the lookup throws, serviceSettings stays
                // null and the service starts without extras.
                Object value = settings.getRoot().get(className);
                if (value instanceof JSONObject) {
                    serviceSettings = new JsonData((JSONObject) value);
                }
            } catch (JSONException e) {
            }
            try {
                Class<?> serviceClass = Class.forName(className);
                Intent intent = new Intent(application, serviceClass);
                if (serviceSettings != null) {
                    // With settings {"x.y.MyService": {"modules": {...}}}, the service receives
                    // the inner modules object serialized as JSON text.
                    intent.putExtra("modules", serviceSettings.obtainNonEmptyDictionaryWithPath("modules").toString());
                }
                application.startService(intent);
            } catch (ClassNotFoundException e) {
                // Only ClassNotFoundException is caught here; other exceptions from building the
                // intent or starting the service propagate to the caller.
                Logging.warn("Could not find service class: " + className);
            }
        }
    }

}
