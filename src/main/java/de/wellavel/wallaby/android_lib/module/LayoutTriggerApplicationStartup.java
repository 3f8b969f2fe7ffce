/*
 * Shows a layout trigger element when the application starts and removes it again on resume or
 * disconnect, leaving the rest of the trigger behaviour to the LayoutTrigger base class. The
 * layout id is resolved through the overwritable resources, and every message passes through the
 * base class handling before these three cases are checked.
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
 * Layout trigger that shows its element on application start
 * and removes it on application resume or disconnect
 */
public class LayoutTriggerApplicationStartup extends LayoutTrigger {

	private static final String APPLICATION_STARTUP_DIALOG = "layout_trigger_application_startup";

	public LayoutTriggerApplicationStartup(Activity activity, ModuleManager moduleManager, JsonData initContext) {
		super(activity, moduleManager, initContext);
	}

	@Override
	protected int obtainDefaultLayoutXMLId() {
		// Uses a layout registered under the startup name if one overrides it, otherwise the
		// bundled default layout.
		return Resources.obtainOverwritableLayoutId(APPLICATION_STARTUP_DIALOG, R.layout.__default__layout_trigger_application_startup);
	}

	@Override
	protected int obtainRootLayoutId() {
		return R.id.trigger_application_startup;
	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("applicationStart");
		keys.add("applicationResume");
		keys.add("disconnected");
		return super.messageKeys(keys);
	}

	@Override
	public void message(String name, JsonData data) {
		// The base class sees every message first, including the three handled below.
		super.message(name, data);

		if(name.equals("applicationStart")){
			//show startup element
			showElement();
			return;
		}

		// Resume and disconnect both remove the element that applicationStart showed.
		if(name.equals("applicationResume")){
			removeElement();
			return;
		}

		if(name.equals("disconnected")){
			removeElement();
			return;
		}
	}
}
