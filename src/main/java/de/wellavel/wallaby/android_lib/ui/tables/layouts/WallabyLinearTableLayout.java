package de.wellavel.wallaby.android_lib.ui.tables.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.tables.utils.IWallabyTableLayout;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

/**
 * A LinearLayout that serves as a configurable table container. Each child arriving through the
 * two-argument addView, which the layout inflater uses for XML children, goes first to the table
 * Utils, and only unhandled children are added to the layout itself. Interaction configuration is
 * forwarded to the same Utils, which table code gets back through obtainTableUtils. Both helpers
 * are created in the constructor, before any child can arrive. Rows may be LinearLayout,
 * RelativeLayout or FrameLayout.
 */
public class WallabyLinearTableLayout extends LinearLayout implements IWallabyTableLayout {
    @Override
    public IWallabyView.Utils getUtils() {
        return utils;
    }

    /**
     * Row types that the table code accepts here; unlike the grid variant, FrameLayout is also
     * allowed.
     */
    private static final Class[] validTableRowLayouts = new Class[]{
            LinearLayout.class,
            RelativeLayout.class,
            FrameLayout.class,
    };

    private IWallabyView.Utils utils;
    private Utils tableUtils;

    public WallabyLinearTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        utils = new IWallabyView.Utils(this, context, attrs);
        tableUtils = new Utils(this, context);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // A true result means Utils has handled the child, so it must not be added to the layout
        // again.
        if (!tableUtils.addView(child)) {
            super.addView(child, params);
        }
    }

    @Override
    public void displayInteractionName(String interactionName) {
        // Only in the layout editor are the children replaced by a text view naming the
        // interaction; at run time nothing happens.
        if (isInEditMode()) {
            removeAllViews();
            TextView textView = new TextView(getContext());
            textView.setText("Interaction: \"" + interactionName + "\"");
            addView(textView);
        }
    }

    @Override
    public void configureInteraction(JsonData interaction, JsonData defaultProperties) {
        tableUtils.configureInteraction(interaction, defaultProperties);
    }

    @Override
    public Utils obtainTableUtils() {
        return tableUtils;
    }

    @Override
    public void configurationChange(JsonData config, JsonData properties) {
    }

    @Override
    public Class[] validTableRowLayoutTypes() {
        return validTableRowLayouts;
    }
}
