/*
 * Text view that shows the "value" of its interaction data, either as a string or as a number, and
 * optionally sets the text color. A number is cut to an int, and a zero is hidden when the
 * showZero attribute is false. When no value is present, the text is set to empty.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public class WallabyTextView extends AppCompatTextView implements IWallabyView {

    IWallabyView.Utils utils;

    /**
     * From the showZero XML attribute, default true; when false, a numeric 0 is shown as empty
     * text.
     */
    private boolean showZero;

    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public WallabyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.utils = new IWallabyView.Utils(this, context, attrs);
        this.showZero = this.obtainBooleanAttr(context, attrs, R.styleable.WallabyTextView_showZero, true);
    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {
            this.setText("Interaction: \"" + name + "\"");
        }
    }

    public void configureInteraction(JsonData screen, JsonData data) {
        // Without an interaction name, neither text nor color is changed.
        if (this.getUtils().getInteractionName() == null) {
            return;
        }

        String value = data.obtainStringWithPath("value");
        String color = data.obtainStringWithPath("color");
        if (color != null) {
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for text it cannot parse.
            this.setTextColor(Color.parseColor(color));
        }

        // Get value
        if (value == null) {
            // Used only when no string was read. Example: 3.7 is shown as "3", and 0 is shown as
            // empty text when showZero is false.
            Number numberValue = data.obtainNumberWithPath("value");
            if (numberValue != null) {
                int intValue = numberValue.intValue();
                if (!this.showZero && intValue == 0) {
                    value = new String();
                } else {
                    value = String.valueOf(intValue);
                }
            }
        }

        // Prevent null values
        value = value == null ? new String() : value;
        this.setText(value);
    }

    private boolean obtainBooleanAttr(Context context, AttributeSet attrs, int styleable, boolean defaultValue) {
        return Resources.obtainBooleanAttr(context, attrs, R.styleable.WallabyTextView, styleable, defaultValue);
    }

    public void configurationChange(JsonData screen, JsonData data) {

    }
}
