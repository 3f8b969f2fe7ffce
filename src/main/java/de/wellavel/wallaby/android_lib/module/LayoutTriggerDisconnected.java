/*
 * Shows a full overlay while the service connection is lost and removes it again when it returns,
 * driven only by the connected and disconnected messages. The layout is looked up under an
 * overridable resource name with a bundled default, and the inherited showElement and
 * removeElement do the actual display work.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutTrigger;

import java.util.Set;

/**
 * Notify user if there is no connection to the service available.
 */
public class LayoutTriggerDisconnected extends LayoutTrigger {

    private static final String DISCONNECTED_SCREEN = "layout_trigger_disconnected_screen";

    public LayoutTriggerDisconnected(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return Resources.obtainOverwritableLayoutId(DISCONNECTED_SCREEN, R.layout.__default__layout_trigger_disconnected_screen);
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.trigger_disconnected_screen;
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("connected");
        keys.add("disconnected");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String messageName, JsonData data) {
        // Any other message name is ignored here and is not passed on to the superclass.
        if (messageName.equals("connected")) {
            handleConnected();
        } else if (messageName.equals("disconnected")) {
            handleDisconnected();
        }
    }

    private void handleConnected() {
        removeElement();
    }

    private void handleDisconnected() {
        showElement();
    }
}
