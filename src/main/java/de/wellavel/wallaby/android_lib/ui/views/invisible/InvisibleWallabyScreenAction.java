/*
 * Abstract message module that tells a subclass when the app enters or leaves the screens it cares
 * about, and lets it fire a named action. A "newContext" message is matched by its ui.name against
 * the configured names: a miss calls invalidScreen(), and the first "layoutReady" on a match calls
 * validScreen(). Both sendActionMessage overloads store a value under _local.value, then send an
 * "action" message, optionally tagged with a queue id.
 */
package de.wellavel.wallaby.android_lib.ui.views.invisible;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class InvisibleWallabyScreenAction extends ActivityMessageModule {

	static private final String LOCAL_VALUE = "_local.value";
	static private final String NAME = "name"; 
	static private final String ACTION_NAME = "actionName"; 
	static private final String VALID_SCREENS = "validScreens"; 
	static private final String QUEUE_ID = "queueId";
	static private final String UI_NAME = "ui.name";
	
	private String actionName;
	private Set<String> screenNames;
	/**
	 * Set when the config has no validScreens array, so every context counts as valid.
	 */
	private boolean acceptAllScreens = false; 
	private JsonData screen;

	private boolean validScreen;
	private String queueId;
	/**
	 * Limits validScreen() to one call; it is cleared only when a non-matching context arrives.
	 */
	private boolean started;

	public boolean isValidScreen() {
		return validScreen;
	}

	public InvisibleWallabyScreenAction(Activity activity, ModuleManager moduleManager, JsonData data) {
		super(activity, moduleManager, data);
		
		this.actionName = data.obtainStringWithPath(ACTION_NAME);
		
		screenNames = new HashSet<String>();
		JsonDataArray validScreenArray = data.obtainArrayWithPath(VALID_SCREENS);
		// An absent array means no filter, while a present but empty array matches no screen; null
		// entries are skipped.
		if (validScreenArray == null) {
			acceptAllScreens = true;
		} else {
			for (int i = 0 ; i < validScreenArray.length() ; ++i) {
				String screenName = validScreenArray.obtainString(i);
				if (screenName != null) {
					screenNames.add(screenName);
				}
			}
		}
	}
	
	@Override
	public void message(String key, JsonData data) {
		super.message(key, data);

		if (key.equals("newContext")) {
			String screenName = data.obtainNonEmptyStringWithPath(UI_NAME, "");
			
			if (acceptAllScreens || screenNames.contains(screenName)) {
				validScreen = true;
					
				screen = data;
			} else {
				validScreen = false;
				started = false;
				
				invalidScreen();
			}
		} else  if (key.equals("layoutReady") && validScreen && !started) {
			started = true;
			this.validScreen();
		} 
	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("newContext");
		keys.add("layoutReady");
		return super.messageKeys(keys);
	}

	protected abstract void invalidScreen();

	protected abstract void validScreen();

	/**
	 * Routes the value through a "writeContext" message on this module's manager instead of
	 * writing the stored screen, then sends the configured action name.
	 */
	protected void sendActionMessage(final Object value, final boolean queueAction) {
		if (screen == null) {
			Logging.error("No screen set.");
			return;
		}
		
		JsonData valueData = new JsonData();
		valueData.writeValue("path", LOCAL_VALUE);
		valueData.writeValue("value", value);
		moduleManager.sendMessage("writeContext", valueData);
		
		JsonData actionData = new JsonData();
		actionData.writeValue(NAME, actionName);
		if (queueAction) {
			// The id is created on the first queued send and reused for every later queued action
			// from this instance, in both overloads.
			if (queueId == null) {
				queueId = UUID.randomUUID().toString();
			}
			actionData.writeValue(QUEUE_ID, queueId);
		}
		moduleManager.sendMessage("action", actionData);
	}
	
	/**
	 * Unlike the other overload, this writes the value straight into the stored screen and sends
	 * the caller's action name through the application-wide module manager.
	 */
	protected void sendActionMessage(Object value, String actionName, boolean queueAction) {
		if (screen == null) {
			Logging.error("No screen set.");
			return;
		}
		
		screen.writeValue(LOCAL_VALUE, value);

		JsonData actionData = new JsonData();
		actionData.writeValue(NAME, actionName);
		if (queueAction) {
			if (queueId == null) {
				queueId  = UUID.randomUUID().toString();
			}
			actionData.writeValue(QUEUE_ID, queueId);
		}
		BaseApplication.obtainModuleManager().sendMessage("action", actionData);

	}

}
