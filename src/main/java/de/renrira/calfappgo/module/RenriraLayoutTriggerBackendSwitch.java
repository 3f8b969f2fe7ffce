/*
 * Shows the backend_switch_loading overlay while a backend switch is under way. Either switch
 * request, or an explicit "renriraShowBackendSwitchOverlay", displays it. A "layoutIsShown"
 * message removes it again.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;
import android.view.ViewGroup;

import de.renrira.calfappgo.R;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutTrigger;

import java.util.Set;

public class RenriraLayoutTriggerBackendSwitch extends LayoutTrigger {

    private static final String LAYOUT_ID = "layoutId";
    private static final String CONTAINER_ID = "containerId";

    private ViewGroup container;

    public RenriraLayoutTriggerBackendSwitch(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
    }

    /**
     * Does nothing; the base unload is not called.
     */
    @Override
    public void unload() {

    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        if (messagePath.equals("renriraSwitchToCloudBackend")
                || messagePath.equals("renriraSwitchToLocalBackend")
                || messagePath.equals("renriraShowBackendSwitchOverlay")) {
            showElement();
        } else if (messagePath.equals("layoutIsShown")) {
            removeElement();
        }
    }

    @Override
    public Set<String> messageKeys(final Set<String> set) {
        set.add("renriraSwitchToCloudBackend");
        set.add("renriraSwitchToLocalBackend");
        set.add("renriraShowBackendSwitchOverlay");
        set.add("layoutIsShown");
        return set;
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return R.layout.backend_switch_loading;
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.trigger_backend_loading;
    }

}
