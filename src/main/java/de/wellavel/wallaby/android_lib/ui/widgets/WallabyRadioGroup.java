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

    /**
     * captions maps each radioValue to its displayed text. A button with no caption shows its
     * radioValue.
     */
    @Override
    public void configureInteraction(final JsonData screen, JsonData interaction) {
        final String enteraction = interaction.obtainNonEmptyStringWithPath("enteraction");
        String valueStr = interaction.obtainStringWithPath("value");
        final JsonData values = interaction.obtainNonEmptyDictionaryWithPath(CAPTIONS);
        // Only direct children that are WallabyRadioButtons are configured.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof WallabyRadioButton) {
                WallabyRadioButton rb = (WallabyRadioButton) v;
                String value = rb.getRadioValue();
                String text = values.obtainStringWithPath(value);
                if (text == null) {
                    rb.setText(value);
                } else {
                    rb.setText(text);
                }

                if (value == null) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.error("RadioValue is not defined.");
                    }
                } else if (value.equals(valueStr)) {
                    rb.setChecked(true);
                }
            }
        }
        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button.
                View v = WallabyRadioGroup.this.findViewById(i);
                if (!(v instanceof WallabyRadioButton)) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.error("Invalid radio button type. Skip.");
                    }
                    return;
                }
                WallabyRadioButton rb = (WallabyRadioButton) v;
                // The value is written into the screen data before the action is sent, so the
                // action sees the new selection.
                screen.writeValue("_local.value", rb.getRadioValue());
                utils.sendActionMessage(enteraction);

            }
        });

    }

    @Override
    public void configurationChange(JsonData interaction, JsonData local) {
        Logging.debug("configure");
    }
}
