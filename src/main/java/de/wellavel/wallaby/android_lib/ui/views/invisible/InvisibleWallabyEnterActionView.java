/*
 * Abstract hidden view that turns a subclass's input into an action message for the current
 * screen. configureInteraction must run first: it stores the screen data and reads the action name
 * under "enteraction". sendActionMessage then writes the value into that screen and passes the
 * stored name to the Utils helper on the UI thread. The view hides itself before its screen shows,
 * and it stays registered with the application's module manager between onScreenShow and
 * onScreenChange.
 */
package de.wellavel.wallaby.android_lib.ui.views.invisible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.ICachedView;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public abstract class InvisibleWallabyEnterActionView extends View implements IMessageModule, IWallabyView, ICachedView {

	static private final String ENTERACTION = "enteraction";

	/**
	 * Built in the constructor from this view and its layout attributes; every action message
	 * passes through it.
	 */
	private IWallabyView.Utils utils;
	
	private JsonData currentInteractionData;
	private JsonData screen;
	private String currentEnteraction;

	protected JsonData getCurrentInteractionData() {
		return currentInteractionData;
	}
	
	@Override
	public IWallabyView.Utils getUtils() {
		return utils;
	}

	public InvisibleWallabyEnterActionView(Context context) {
        this(context, null);
    }

	public InvisibleWallabyEnterActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public InvisibleWallabyEnterActionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		utils = new IWallabyView.Utils(this, context, attrs);
	}

	@Override
	public void configurationChange(JsonData screen, JsonData data) {}

	@Override
	public void configureInteraction(JsonData screen, JsonData currentInteractionData) {
		this.currentInteractionData = currentInteractionData;
		this.screen = screen;
		
		// A null interaction still replaces the stored data and screen but keeps the action name
		// read earlier.
		if (currentInteractionData != null) {
			this.currentEnteraction = currentInteractionData.obtainStringWithPath(ENTERACTION);
		}
	}
	
	
	public void sendActionMessage(final Object value, final boolean noQueue) {
		// Until a screen has been configured, the value is dropped without any log.
		if (screen == null) {
			return;
		}

		screen.writeValue("_local.value", value);

		// The value is written on the calling thread, while the message itself is posted to the UI
		// thread.
		BaseApplication.runOnUIThread(new Runnable() {
			public void run() {
				utils.sendActionMessage(currentEnteraction, noQueue);
			}
		});
	}

	@Override
	public void onScreenWillShow() {
		setVisibility(INVISIBLE);
	}

	@Override
	public void onScreenShow() {
		BaseApplication.obtainModuleManager().registerModule(this);
	}

	@Override
	public void onScreenChange() {
		BaseApplication.obtainModuleManager().deregisterModule(this);
	}

	@Override
	public void onScreenDestroyed() {}

	@Override
	public void onScreenChanged() {}

	@Override
	public void displayInteractionName(String interactionName) {}

}
