/*
 * A text view that shows pagination as the page string, the current page, the "of" string and the
 * page count, all read from two numbers in the configuration. In the layout editor it shows the
 * interaction name instead.
 */
package de.wellavel.wallaby.android_lib.ui.tables.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyTablePageView extends AppCompatTextView implements IWallabyView {
    private IWallabyView.Utils utils;
    @Override public IWallabyView.Utils getUtils() { return utils; }

    public WallabyTablePageView(Context context) {
        this(context, null);
    }

    public WallabyTablePageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallabyTablePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // create utils
        utils = new Utils(this, context, attrs);
    }

    @Override
    public void displayInteractionName(String interactionName) {
        // Applies only to the editor preview; at runtime the text comes from configureInteraction.
        if (isInEditMode())
            setText("Interaction: \"" + interactionName + "\"");
    }

    private static final String currentPageKey = "currentPage";
    private static final String numOfPagesKey = "numOfPages";

    @Override
    public void configureInteraction(JsonData context, JsonData config) {
        // Both keys are read from the top level of the configuration; intValue drops any
        // fractional part, so 2.7 is shown as 2.
        Number numOfPages = config.obtainNumberWithPath(numOfPagesKey);
        Number currentPage = config.obtainNumberWithPath(currentPageKey);

        // If either number is missing, an error is logged and the previous text stays.
        if (numOfPages == null || currentPage == null)
            Logging.error("No pagination information available");
        else
            setText(Resources.obtainStringResource(R.string.page) + " " + currentPage.intValue() + " " + Resources.obtainStringResource(R.string.of) + " " + numOfPages.intValue());

    }

    @Override
    public void configurationChange(JsonData wallabyContext, JsonData data) {

    }
}
