/*
 * Shows the battery level as a percent label plus a sign glyph whose form and colour depend on
 * that level. The constructor inflates an overridable layout and looks up both text views. A view
 * that is missing or is not a TextView is logged and left null, and message skips it. The view
 * registers with the module manager on attach and deregisters on detach, so it receives
 * "batteryStatus" messages only while it is in a window.
 */
package de.wellavel.wallaby.android_lib.ui.views.status;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class BatteryStatusView extends LinearLayout implements IMessageModule {

    private static final String BATTERYSTATUS_INFO = "batterystatus_info";
    private TextView percentText;
    private TextView signText;

    public BatteryStatusView(Context context) {
        this(context, null);
    }

    public BatteryStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Uses the layout overridden under this name if one exists, otherwise the bundled default.
        int layout = Resources.obtainOverwritableLayoutId(BATTERYSTATUS_INFO,
                R.layout.__default__batterystatus_info);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // this view's own children.
        View v = layoutInflater.inflate(layout, this, true);
        View percentTV = v.findViewById(R.id.percent);
        View signTV = v.findViewById(R.id.sign);
        if (percentTV instanceof TextView) {
            percentText = (TextView) percentTV;
        } else {
            Logging.missingView(R.id.percent, percentTV, TextView.class);
        }
        if (signTV instanceof TextView) {
            signText = (TextView) signTV;
        } else {
            Logging.missingView(R.id.sign, signTV, TextView.class);
        }


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is tied to attach and detach, so a detached view is not kept in the module
        // manager.
        BaseApplication.obtainModuleManager().registerModule(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        BaseApplication.obtainModuleManager().deregisterModule(this);

    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Adds this view's topic to the given set and returns that set.
        keys.add("batteryStatus");
        return keys;
    }

    @Override
    public void message(String topic, JsonData jsonData) {
        // A missing percent counts as 100 and missing charging as false, so an empty message shows
        // "100%" with the full glyph.
        int batteryPercent = jsonData.obtainNonEmptyNumberWithPath("percent", 100).intValue();
        boolean charging = jsonData.obtainNonEmptyBooleanWithPath("charging", false);

        if (percentText != null) {
            percentText.setText(batteryPercent + "%");
        }
        if (signText != null) {
            // Charging overrides the level for the glyph, but the label still shows the level.
            // Bands: above 80 full, 61–80 three quarter, 41–60 half, 21–40 quarter, and 20 or
            // below empty in red. For example, 21 gives quarter and 20 gives empty.
            if (charging) {
                signText.setTextColor(getResources().getColor(R.color.default_black));
                signText.setText(R.string.sign_battery_charging);
            } else if (batteryPercent > 80) {
                signText.setText(R.string.sign_battery_full);
                signText.setTextColor(getResources().getColor(R.color.default_black));
            } else if (batteryPercent > 60) {
                signText.setText(R.string.sign_battery_three_quarter);
                signText.setTextColor(getResources().getColor(R.color.default_black));
            } else if (batteryPercent > 40) {
                signText.setText(R.string.sign_battery_half);
                signText.setTextColor(getResources().getColor(R.color.default_black));
            } else if (batteryPercent > 20) {
                signText.setText(R.string.sign_battery_quarter);
                signText.setTextColor(getResources().getColor(R.color.default_black));
            } else {
                signText.setText(R.string.sign_battery_empty);
                signText.setTextColor(getResources().getColor(R.color.default_red));
            }
        }

    }
}
