/*
 * Shows a toast for each "connected" or "disconnected" message: a success toast with the connected
 * text or an error toast with the disconnected text, both taken from the library's string
 * resources. Payloads are ignored; only the key selects the toast.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Set;

public class ConnectionStatusMessage extends MessageModule {
    public ConnectionStatusMessage(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("connected");
        messageKeys.add("disconnected");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("connected")) {
            handleConnected();
        } else if (key.equals("disconnected")) {
            handleDisconnected();
        }
    }

    private void handleConnected() {
        ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.connected));
    }

    private void handleDisconnected() {
        ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.disconnected));
    }
}
