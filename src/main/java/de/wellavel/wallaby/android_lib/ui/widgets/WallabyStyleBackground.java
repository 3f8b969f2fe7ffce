/*
 * Linear layout whose background is a drawable looked up by the "style" value of its interaction
 * data. When the lookup returns no drawable, it logs an error and keeps the current background.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyStyleBackground extends LinearLayout implements IWallabyView {

    private IWallabyView.Utils utils;

    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public WallabyStyleBackground(Context context) {
        this(context, null);
    }

    public WallabyStyleBackground(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WallabyStyleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Interaction helper shared with the other IWallabyView widgets; getUtils returns it.
        utils = new IWallabyView.Utils(this, context, attrs);

    }

    public void configureInteraction(final JsonData screen, JsonData data) {

        // Get value
        String style = data.obtainStringWithPath("style");

        // style may be null here; only the returned drawable is checked.
        Drawable drawable = Resources.obtainStyleDrawable(style);
        if (drawable == null) {
            Logging.error("Could not get style drawable: '"+ style + "'");
            return;
        }

        this.setBackground(drawable);

    }

    public void configurationChange(JsonData screen, JsonData data) {

    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {

        }
    }

}
