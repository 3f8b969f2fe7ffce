/*
 * Registers the library LocalBackend as a module of this app. Each override only delegates to the
 * superclass, so messages, keys, load and unload behave exactly as in LocalBackend.
 */
package de.renrira.calfappgo.module;

import android.app.Application;
import android.content.BroadcastReceiver;

import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.LocalBackend;

import java.util.Set;

public class RenriraLocalBackend extends LocalBackend {

    private BroadcastReceiver receiver = null;

    public RenriraLocalBackend(final Application application, final ModuleManager moduleManager, final JsonData settings) {
        super(application, moduleManager, settings);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        super.message(messagePath, data);
    }

    @Override
    public Set<String> messageKeys(Set<String> moduleMessageKeys) {
        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void load() {
        super.load();
    }

    @Override
    public void unload() {
        super.unload();
    }
}
