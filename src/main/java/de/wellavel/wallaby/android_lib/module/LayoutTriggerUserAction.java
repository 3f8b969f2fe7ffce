/*
 * Shows an overlay at once for every backend request sent and removes it when a response arrives
 * or the send fails, so the user sees that an action is being processed. Unlike the delayed
 * loading trigger there is no timeout and no exemption for fetch requests.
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
 * Manage the display of when a user action takes place.
 */
public class LayoutTriggerUserAction extends LayoutTrigger {

    private static final String USER_ACTION_OVERLAY = "layout_trigger_user_action";

    public LayoutTriggerUserAction(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return Resources.obtainOverwritableLayoutId(USER_ACTION_OVERLAY, R.layout.__default__layout_trigger_user_action);
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.trigger_user_action;
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("backendResponseReceived");
        keys.add("backendRequestSentFailed");
        keys.add("backendRequestSent");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String messageName, JsonData data) {
        // A failed send gets no response, so it has to clear the overlay as well or the overlay
        // would stay up.
        if (messageName.equals("backendResponseReceived") || messageName.equals("backendRequestSentFailed")) {
            removeElement();
        } else if (messageName.equals("backendRequestSent")) {
            showElement();
        }
    }

}
