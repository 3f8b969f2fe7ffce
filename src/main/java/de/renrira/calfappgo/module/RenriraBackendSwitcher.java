/*
 * Turns backend switch requests into "newSettings" messages and reports a connection that keeps
 * failing. Each switch names a settings set that it looks up in this module's own settings. A
 * cloud switch uses the given server as the lookup key. It first sends "renriraApiKeyUpdate" with
 * the API key and then "newSettings". A local switch uses the fixed key "toLocal". The counter is
 * shared by "reconnect" and "connected" messages and raises "renriraConnectionFailed" after enough
 * reconnects with no success in between.
 */
package de.renrira.calfappgo.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class RenriraBackendSwitcher extends MessageModule {

    private static final String SETTINGS = "settings";
    /**
     * After this many reconnects in a row the connection counts as failed.
     */
    private static final int RECONNECTS_BEFORE_FAILED = 3;
    /**
     * Counts "reconnect" messages since the last "connected", which resets it to 0.
     */
    private int reconnectCount;

    public RenriraBackendSwitcher(final Application application, final ModuleManager moduleManager, final JsonData settings) {
        super(application, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("renriraSwitchToCloudBackend");
        moduleMessageKeys.add("renriraSwitchToLocalBackend");

        moduleMessageKeys.add("reconnect");
        moduleMessageKeys.add("connected");

        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        if (messagePath.equals("renriraSwitchToCloudBackend")) {
            final String server = data.obtainStringWithPath("server");
            // The API key may be absent; it is passed on as null and not checked.
            final String apiKey = data.obtainStringWithPath("apiKey");
            // Only the server is required. Without it nothing is sent, not even the API key
            // update.
            if (server == null) {
                Logging.error("No server defined.");
                return;
            }
            handleSwitchToCloudBackend(server, apiKey);
        } else if (messagePath.equals("renriraSwitchToLocalBackend"))  {
            handleSwitchToLocalBackend();
        } else if (messagePath.equals("reconnect")) {
            reconnectCount++;
            // The check uses ==, so the failure fires once per streak. With a limit of 3, the
            // third reconnect sends it, and the fourth and later ones do not until a "connected"
            // resets the count.
            if (reconnectCount == RECONNECTS_BEFORE_FAILED) {
                this.moduleManager.sendMessage("renriraConnectionFailed");
            }
        } else if (messagePath.equals("connected")) {
            reconnectCount = 0;
        }
    }

    private void handleSwitchToLocalBackend() {
        // The name of the local settings set comes from this module's "toLocal" setting, not from
        // the message.
        final String settings = this.settings.obtainStringWithPath("toLocal");
        if (settings == null) {
            Logging.error("Could not get settings name from settings.");
            return;
        }
        final JsonData data = new JsonData();
        data.writeValue(SETTINGS, settings);

        this.moduleManager.sendMessage("newSettings", data);
    }

    private void handleSwitchToCloudBackend(final String server, final String apiKey) {
        // The server string is used as a path into this module's settings. An unknown server logs
        // an error and returns before the API key update is sent.
        final String settings = this.settings.obtainStringWithPath(server);
        if (settings == null) {
            Logging.error("Could not get settings name from settings.");
            return;
        }
        final JsonData data = new JsonData();
        data.writeValue(SETTINGS, settings);

        final JsonData apiData = new JsonData();
        apiData.writeValue("apiKey", apiKey);
        // RenriraSettingsUpdater stores this key, marks justPaired and deletes the stored
        // authentication token. This is sent ahead of "newSettings".
        this.moduleManager.sendMessage("renriraApiKeyUpdate", apiData);

        this.moduleManager.sendMessage("newSettings", data);
    }
}
