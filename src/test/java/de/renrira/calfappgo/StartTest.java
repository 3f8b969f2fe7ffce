package de.renrira.calfappgo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        android.content.Intent battery = new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 80); battery.putExtra("scale", 100);
        org.robolectric.RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ActivityController<RenriraActivity> c = Robolectric.buildActivity(RenriraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = c.get();
        assertNotNull(a.findViewById(R.id.fragment_container));
    }
}
