/*
 * Radio group that captions and preselects its WallabyRadioButton children from interaction data
 * and reports selections back. configureInteraction looks up each direct child's radioValue in the
 * captions dictionary, falling back to the value itself. It checks the child whose value equals
 * "value" and then installs a listener. On each check that listener writes the chosen value to the
 * screen's _local.value and sends the enteraction action.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyRadioGroup extends RadioGroup implements IWallabyView {
    private static final String CAPTIONS = "captions";
    private Utils utils;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyRadioGroup(Context context) {
        this(context, null);
    }

    public WallabyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.utils = new Utils(this, context, attrs);
    }

    @Override
    public void displayInteractionName(String interactionName) {
    }

    @Override
    public void configureInteraction(final JsonData screen, JsonData interaction) {
        final String enteraction = interaction.obtainNonEmptyStringWithPath("enteraction");
        String checkedValue = interaction.obtainStringWithPath("value");
        final JsonData values = interaction.obtainNonEmptyDictionaryWithPath(CAPTIONS);
        // Only direct children are examined; buttons nested deeper in other layouts are not
        // configured.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof WallabyRadioButton) {
                WallabyRadioButton radioButton = (WallabyRadioButton) v;
                String value = radioButton.getRadioValue();
                // Captions are keyed by radioValue; a missing caption shows the raw value instead.
                String text = values.obtainStringWithPath(value);
                if (text == null) {
                    radioButton.setText(value);
                } else {
                    radioButton.setText(text);
                }

                if (value == null) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.error("RadioValue is not defined.");
                    }
                } else if (value.equals(checkedValue)) {
                    // On the first configuration no listener is attached yet, so this initial
                    // check sends no action.
                    radioButton.setChecked(true);
                }
            }
        }
        // Replaces any earlier listener; the new one captures this call's screen and enteraction.
        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            // A checkedId of -1, as passed when the check is cleared, finds no view and is skipped
            // like any non-Wallaby child.
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View v = WallabyRadioGroup.this.findViewById(checkedId);
                if (!(v instanceof WallabyRadioButton)) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.error("Invalid radio button type. Skip.");
                    }
                    return;
                }
                WallabyRadioButton radioButton = (WallabyRadioButton) v;
                // The value is written before the action is sent, so the action can read
                // _local.value.
                screen.writeValue("_local.value", radioButton.getRadioValue());
                utils.sendActionMessage(enteraction);

            }
        });

    }

    @Override
    public void configurationChange(JsonData interaction, JsonData local) {
        Logging.debug("configure");
    }
}
