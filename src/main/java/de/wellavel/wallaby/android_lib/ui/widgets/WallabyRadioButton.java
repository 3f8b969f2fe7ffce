/*
 * Radio button that carries a string value, radioValue, read from its XML attributes;
 * WallabyRadioGroup uses that value to caption, check and report the button.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatRadioButton;

import de.wellavel.wallaby.android_lib.core.Resources;

public class WallabyRadioButton extends AppCompatRadioButton {

    private String radioValue;

    public String getRadioValue() {
        return radioValue;
    }

    public WallabyRadioButton(Context context) {
        this(context,null);
    }

    public WallabyRadioButton(Context context, AttributeSet attrs) {
        // Uses AppCompat's radioButtonStyle theme attribute, so the button takes the theme's radio
        // styling.
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public WallabyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attributes, for example when built in code, radioValue stays null.
        if (attrs == null){
            return;
        }
        // The library's own R is fully qualified because the imported R is AppCompat's.
        this.radioValue = obtainResourceString(attrs,de.wellavel.wallaby.android_lib.R.styleable.WallabyRadioButton_radioValue);
    }

    private String obtainResourceString(AttributeSet attrs, int resourceIntArrayId){
        return Resources.obtainStringAttr(attrs,de.wellavel.wallaby.android_lib.R.styleable.WallabyRadioButton,resourceIntArrayId);
    }
}
