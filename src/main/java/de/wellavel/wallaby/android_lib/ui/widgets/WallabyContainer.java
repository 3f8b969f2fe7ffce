/*
 * Shows a nested screen inside this container. configureInteraction reads the screen name from
 * "ui" and an optional "animation". On the UI thread it has the LayoutHandler load that screen
 * into this container, fill it with the screen data and mark the layout ready, in that order.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutHandler;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.ViewContainer;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyContainer extends ViewContainer implements IWallabyView {

    private IWallabyView.Utils utils;
    private LayoutHandler layoutHandler;

    @Override
    public IWallabyView.Utils getUtils() {
        return utils;
    }

    public WallabyContainer(Context context) {
        this(context, null);
    }

    public WallabyContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        utils = new IWallabyView.Utils(this, context, attrs);
        // The handler loads its views into this container.
        layoutHandler = new LayoutHandler(this, 10);
    }

    @Override
    public void displayInteractionName(String name) {
        // render text view in edit mode
        if (isInEditMode()) {
            TextView textView = new TextView(getContext());
            textView.setText("Interaction: \"" + name + "\"");
            addView(textView);
        }
    }

    @Override
    public void configureInteraction(final JsonData screen, JsonData interaction) {
        final String animation = interaction.obtainStringWithPath("animation");
        final String screenName = interaction.obtainStringWithPath("ui");
        // Without a "ui" name nothing is loaded, and any earlier content stays.
        if (screenName == null) {
            Logging.error("No screenname set in json message");
            return;
        }
        WallabyApplication.runOnUIThread(new Runnable() {
            public void run() {
                // Loads the named screen first, because updateViews fills that screen's views with
                // the screen data.
                layoutHandler.handleLoadView(screenName, animation, true);
                layoutHandler.updateViews(screenName, screen);
                layoutHandler.handleLayoutReady(false);
            }
        });
    }

    @Override
    public void configurationChange(JsonData screen, JsonData interaction) {

    }
}
