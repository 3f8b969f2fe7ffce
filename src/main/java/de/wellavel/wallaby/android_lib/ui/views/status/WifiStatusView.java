/*
 * Shows the wifi state as a percent label and a wifi glyph whose colour depends on the state. The
 * constructor inflates an overridable layout and looks up both text views. A view that is missing
 * or is not a TextView is logged, left null and skipped by message. The view registers with the
 * module manager on attach and deregisters on detach, so it receives "wlanStatus" messages only
 * while it is in a window.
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

public class WifiStatusView extends LinearLayout implements IMessageModule {

    /**
     * The name under which an overriding layout is looked up. CONNECTED and SIGNAL_STRENGTH are
     * the keys read from each message.
     */
    private static final String WLANSTATUS_INFO = "wlanstatus_info";
    private static final String CONNECTED = "connected";
    private static final String SIGNAL_STRENGTH = "signalStrength";
    private TextView percentText;
    private TextView signText;

    public WifiStatusView(Context context) {
        this(context, null);
    }

    public WifiStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WifiStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int layout = Resources.obtainOverwritableLayoutId(WLANSTATUS_INFO,
                R.layout.__default__wlanstatus_info);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the lookups search this view's own children.
        View rootView = layoutInflater.inflate(layout, this);

        View percentTV = rootView.findViewById(R.id.percent);
        View signTV = rootView.findViewById(R.id.sign);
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
    public void message(String topic, JsonData jsonData) {
        // signalStrength holds the signal strength here. It defaults to 100, and connected
        // defaults to false, so an empty message shows "--" in red.
        int signalStrength = jsonData.obtainNonEmptyNumberWithPath(SIGNAL_STRENGTH, 100).intValue();
        boolean connected = jsonData.obtainNonEmptyBooleanWithPath(CONNECTED, false);

        // The signal value is shown only when connected. Otherwise the label reads "--".
        if (percentText != null) {
            if (connected) {
                percentText.setText(signalStrength + "%");
            } else {
                percentText.setText("--");
            }
        }

        if (signText != null) {
            // The glyph is always the same wifi sign. Only its colour carries the state.
            signText.setText(R.string.sign_wifi);
            if (connected) {

                // Colour bands: above 40 black, 21–40 yellow, 20 or below red. For example, 40
                // gives yellow and 41 gives black.
                if (signalStrength > 40) {
                    signText.setTextColor(getResources().getColor(R.color.default_black));
                } else if (signalStrength > 20) {
                    signText.setTextColor(getResources().getColor(R.color.default_yellow));
                } else {
                    signText.setTextColor(getResources().getColor(R.color.default_red));
                }

            } else {
                signText.setTextColor(getResources().getColor(R.color.default_red));
            }
        }

    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Adds this view's topic to the given set and returns that set.
        keys.add("wlanStatus");
        return keys;
    }
}
