/*
 * Binds a checkbox to an interaction: its initial state comes from "value", and each change is
 * written as "true"/"false" to the screen data under "key". When "enteraction" is set, each change
 * also writes "_local.value" and sends that action.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public class WallabyCheckbox extends AppCompatCheckBox implements IWallabyView {
    private Utils utils;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        utils = new Utils(this, context, attrs);
    }

    @Override
    public void displayInteractionName(String name) {
        // show interaction name in design mode
        if (isInEditMode()) {
            setText("Interaction: \"" + name + "\"");
        }
    }

    @Override
    public void configureInteraction(final JsonData screen, JsonData interaction) {
        // The old listener is removed first, so setting the initial state writes nothing and sends
        // no action.
        setOnCheckedChangeListener(null);
        final String enteraction = interaction.obtainStringWithPath("enteraction");
        String value = interaction.obtainStringWithPath("value");
        boolean checked = interaction.obtainNonEmptyBooleanWithPath("value", false);
        final String key = interaction.obtainNonEmptyStringWithPath("key");
        // The string "true" forces the box on; any other string keeps the boolean read above.
        if (value != null && value.equals("true")) {
            checked = true;
        }
        setChecked(checked);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String value = isChecked ? "true" : "false";
                // write handler values to the screen context
                utils.writeHandlerValuesToContext(screen);
                // "_local.value" is written before the action is sent so its handler can read it;
                // "key" is written only after the message is sent.
                if (enteraction != null) {
                    // set own value
                    screen.writeValue("_local.value", value);
                    utils.sendActionMessage(enteraction);
                }
                // provide value to context
                screen.writeValue(key, value);
            }
        });
    }

    @Override
    public void configurationChange(JsonData screen, JsonData interaction) {

    }
}
