/*
 * Draws small badge views, called batches, over the buttons of a segmented control, inside a
 * RelativeLayout overlay that belongs to the hosting activity. configureInteraction reads a
 * "batches" array in which row i lists the badges for segment button i. It then finds the overlay
 * with id fragment_overlay and only then registers the widget with the module manager. A later
 * "layoutIsShown" message runs createBatches, which places each row at the window position of its
 * button; these positions are cached in locations. onScreenChange deregisters the widget and
 * empties the overlay.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.ICachedView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.ArrayList;
import java.util.Set;

public class WallabySegmentedBatches extends WallabySegmented implements IMessageModule, ICachedView {

    /**
     * Parent for every batch container; it stays null until configureInteraction finds a
     * RelativeLayout with id fragment_overlay in the activity.
     */
    private RelativeLayout fragmentOverlay;
    /**
     * One row per segment button by index, each row an array of dictionaries with optional "text"
     * and "style" entries.
     */
    private JsonDataArray batchPositions;

    /**
     * Window coordinates {x, y} of each segment button by index. An entry is added the first time
     * its row is drawn and reused on later calls, so later redraws use the first measured
     * position.
     */
    protected ArrayList<int[]> locations = new ArrayList<>();

    public WallabySegmentedBatches(Context context) {
        this(context, null);
    }

    public WallabySegmentedBatches(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both keys are subscribed, but message reacts only to "layoutIsShown".
     */
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("layoutIsShown");
        messageKeys.add("layoutReady");
        return messageKeys;
    }

    public void configureInteraction(final JsonData screen, JsonData data) {
        super.configureInteraction(screen, data);

        // Get batches
        this.batchPositions = data.obtainArrayWithPath("batches");
        // Returning here also skips the overlay lookup and the module registration, so no message
        // ever triggers createBatches.
        if (this.batchPositions == null) {
            Logging.error("No batches defined.");
            return;
        }
        // Only a warning: createBatches stops at the shorter of the two lists, so extra rows or
        // extra buttons simply get no batches.
        if (this.segmentedViews.size() != this.batchPositions.length()) {
            Logging.warn("Defined batches and segmented buttons do not have the same size.");
        }

        // Get fragment overlay layout
        if (getUtils().obtainWallabyApplication() == null) {
            // Unlike the checks around it, this return logs nothing.
            return;
        }
        Context context = getContext();
        if (!(context instanceof Activity)) {
            Logging.error("Context is no Activity.");
            return;
        }

        View overlay = ((Activity) context).findViewById(R.id.fragment_overlay);
        if (!(overlay instanceof RelativeLayout)) {
            Logging.error("Could not get overlay for batches. Or overlay is not RelativeLayout.");
            return;
        }
        // Registration comes after this, so it happens only when every earlier check passed;
        // createBatches can therefore rely on batchPositions and fragmentOverlay being set.
        this.fragmentOverlay = (RelativeLayout) overlay;

        // When ready add batches
        BaseApplication.obtainModuleManager().registerModule(this);
    }

    public void message(String key, JsonData message) {
        if (key.equals("layoutIsShown") ) {
            createBatches();
        }
    }

    /**
     * For each row it builds a LinearLayout of inflated batch views, sums their widths into an
     * offset, and adds the container to the overlay positioned against the matching segment
     * button.
     */
    private void createBatches() {

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Rows past the last segment button have no button to stand at.
        for (int i = 0; i < this.batchPositions.length() && i < this.segmentedViews.size(); i++) {
            JsonDataArray jsonDataArray = this.batchPositions.obtainArray(i);
            LinearLayout batchContainer = new LinearLayout(getContext());
            View segmentedButton = this.segmentedViews.get(i);

            int[] lastLocation;
            // The first pass for index i reads the button's location and stores it. Because rows
            // are handled in order, size() <= i means no entry exists yet for this index.
            if (this.locations.size() <= i) {
                lastLocation = new int[2];
                segmentedButton.getLocationInWindow(lastLocation);
                this.locations.add(lastLocation);
            } else {
                lastLocation = this.locations.get(i);
            }

            // Uses an overriding "segmented_button_batch" layout when one is defined, otherwise
            // the library default.
            int batchLayoutResource = Resources.obtainOverwritableLayoutId("segmented_button_batch", R.layout.__default__segmented_button_batch);
            int batchContainerWidth = 0;
            for (int j = 0; j < jsonDataArray.length(); j++) {
                View batchButton = layoutInflater.inflate(batchLayoutResource, null, false);
                TextView textView = (TextView) batchButton.findViewById(R.id.batch);
                // This fails when the layout has no view with id batch. The return leaves the
                // whole method, so this row and every later row get no batches.
                if (!(textView instanceof TextView)) {
                    Logging.error("Defined batch layout has no TextView.");
                    return;
                }

                JsonData jsonData = jsonDataArray.obtainDictionary(j);
                String text = jsonData.obtainStringWithPath("text");
                String style = jsonData.obtainStringWithPath("style");

                // An entry with neither text nor style is skipped, so it takes no space in the
                // width sum.
                if (text == null && style == null) {
                    continue;
                }

                if (style != null) {
                    Drawable drawable = Resources.obtainStyleDrawable("segmented_button_batch_" + style);
                    if (drawable == null) {
                        Logging.warn("Could not get style for batch");
                        // An unknown style skips the whole entry, even when it also has text.
                        continue;
                    }
                    batchButton.setBackground(drawable);
                }

                if (text != null) {
                    textView.setText(text);
                }

                batchContainer.addView(batchButton);
                // Passing 0 for both specs is MeasureSpec UNSPECIFIED with size 0, so the view is
                // measured at its natural size even though it is not yet laid out.
                batchButton.measure(0, 0); // Measure to obtain the width
                // The first badge counts half its width and each later one its full width. With
                // widths 40 and 30 the sum is 20 + 30 = 50. A first badge narrower than 2 px adds
                // 0, so the next one is also halved.
                batchContainerWidth += batchContainerWidth == 0 ? batchButton.getMeasuredWidth() / 2 : batchButton.getMeasuredWidth();
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Shifts the container left by the summed width from the button's right edge. With x =
            // 100, button width 80 and sum 50, leftMargin = 130, so badges of 40 and 30 span 130
            // to 200, ending half the first badge's width past the right edge at 180.
            layoutParams.leftMargin = lastLocation[0] + segmentedButton.getWidth() - batchContainerWidth;
            // Lifts the container half a button height above the button's top. With y = 300 and
            // height 60, topMargin = 270.
            layoutParams.topMargin = lastLocation[1] - segmentedButton.getHeight() / 2;

            this.fragmentOverlay.addView(batchContainer, layoutParams);
        }
    }


    /**
     * After deregistering, no further "layoutIsShown" message reaches this widget. removeAllViews
     * clears every child of the overlay, not only the containers added here.
     */
    public void onScreenChange() {
        BaseApplication.obtainModuleManager().deregisterModule(this);
        if (this.fragmentOverlay != null) {
            this.fragmentOverlay.removeAllViews();
        }
    }

    @Override
    public void onScreenWillShow() {

    }

    @Override
    public void onScreenShow() {
    }

    public void onScreenChanged() {
    }

    @Override
    public void onScreenDestroyed() {

    }
}
