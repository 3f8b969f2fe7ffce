/*
 * Keeps a date/time display on the current clock by redrawing on each "tick" message. It registers
 * for ticks when constructed and refreshes once immediately. It stops listening in onScreenChange
 * and listens again in onScreenWillShow, refreshing right away so that a screen shown again does
 * not start with a stale time.
 */
package de.wellavel.wallaby.android_lib.ui.views.status;

import android.content.Context;
import android.util.AttributeSet;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyDateTimeView;
import de.wellavel.wallaby.android_lib.utils.ICachedView;

import java.util.Calendar;
import java.util.Set;

public class WallabyCurrentDateTimeView extends WallabyDateTimeView implements ICachedView, IMessageModule {

	public WallabyCurrentDateTimeView(Context context) {
		this(context, null);
	}

	public WallabyCurrentDateTimeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WallabyCurrentDateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Registration happens in the constructor, not on attach, and lasts until onScreenChange.
		// A cached view registers again when its screen is shown again.
		BaseApplication.obtainModuleManager().registerModule(this);

		// init comes before the first updateDateTime call.
		init();

		updateDateTime();
	}

	@Override
	public void configureInteraction(JsonData interactionData, JsonData dataProvider) {
	}

	@Override
	public void onScreenChange() {
		BaseApplication.obtainModuleManager().deregisterModule(this);
	}

	@Override
	public void onScreenChanged() {

	}

	@Override
	public void onScreenDestroyed() {

	}

	@Override
	public void onScreenShow() {

	}

	@Override
	public void onScreenWillShow() {
		BaseApplication.obtainModuleManager().registerModule(this);
		updateDateTime();
	}


	@Override
	public void message(String topic, JsonData jsonData) {

		// Topics other than tick are ignored.
		if (topic.equals("tick")) {

			// update our date time
			updateDateTime();

		}

	}

	@Override
	public Set<String> messageKeys(Set<String> typeKeys) {
		typeKeys.add("tick");
		return typeKeys;
	}

	private void updateDateTime() {
		// One Calendar in the default time zone feeds both views, so the date and the time come
		// from the same instant.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		updateDateView(now);

		updateTimeView(now);
	}


}
