/*
 * Segmented control built as a row of buttons from the values and captions arrays in the local
 * data. Each configuration removes the old segments and inflates one per caption from the
 * overwritable "segmented_button" layout, finding its SegmentedButton by R.id.button. A button's
 * pressed state marks the selected segment. A touch release clicks the button, and the click
 * writes that segment's value to the screen's _local.value, sends enteraction and unpresses all
 * other segments.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.ArrayList;

public class WallabySegmented extends LinearLayout implements IWallabyView {

    private static final String HTML = "html";
    private static final String CAPTIONS = "captions";
    private static final String ENTERACTION = "enteraction";
    private static final String VALUES = "values";
    private static final String FOCUS_VALUE = "focusValue";

    private Utils utils;

    @Override
    public Utils getUtils() {
        return utils;
    }

    /**
     * Inflated segment views in the same order as the children added in configureInteraction;
     * cleared on each rebuild.
     */
    protected ArrayList<View> segmentedViews;

    public WallabySegmented(Context context) {
        this(context, null);
    }

    public WallabySegmented(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.utils = new Utils(this, context, attrs);
        segmentedViews = new ArrayList<>();
    }

    @Override
    public void displayInteractionName(String interactionName) {
        if (isInEditMode()) {
        }
    }

    @Override
    public void configureInteraction(final JsonData screen, JsonData local) {
        // Every configuration rebuilds the segments from scratch.
        removeAllViews();
        segmentedViews.clear();

        // Without an enteraction no segments are built.
        final String enteraction = local.obtainStringWithPath(ENTERACTION);
        if (enteraction == null) {
            Logging.error("No enteraction defined.");
            return;
        }
        final JsonDataArray valuesArray = local.obtainArrayWithPath(VALUES);
        JsonDataArray captionsArray = local.obtainArrayWithPath(CAPTIONS);
        boolean isHTML = local.obtainNonEmptyBooleanWithPath(HTML, false);

        if (valuesArray == null) {
            Logging.error("No values defined.");
            return;
        }
        // Captions fall back to the values when missing or of a different length. For example, 3
        // values with 2 captions yield the 3 values as captions.
        if (captionsArray == null) {
            Logging.warn("No captions defined. Use values as captions.");
            captionsArray = valuesArray;
        }
        if (valuesArray.length() != captionsArray.length()) {
            Logging.error("Values and caption do not have the same size. Use values as caption.");
            captionsArray = valuesArray;
        }

        // A layout registered under "segmented_button" replaces the library default.
        int layoutId = Resources.obtainOverwritableLayoutId("segmented_button", R.layout.__default__segmented_button);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // focusValue takes precedence over value when choosing the initially pressed segment.
        String value = local.obtainStringWithPath(FOCUS_VALUE);
        if (value == null) {
            value = local.obtainStringWithPath("value");
        }

        for (int i = 0; i < captionsArray.length(); i++) {
            // A missing caption becomes an empty string.
            String caption = captionsArray.obtainNonEmptyString(i, "");

            // With a null root the inflated layout's own layout attributes are not applied;
            // addView gives it default LinearLayout params.
            View view = inflater.inflate(layoutId, null, false);
            addView(view);

            SegmentedButton button = (SegmentedButton) view.findViewById(R.id.button);
            if (!(button instanceof SegmentedButton)) {
                Logging.missingView(R.id.button, button, SegmentedButton.class);
            }
            segmentedViews.add(view);
            if (isHTML){
                button.setText(Html.fromHtml(caption));
            }else {
                button.setText(caption);
            }
            // Clearing the transformation method turns off all-caps, so captions keep their case.
            button.setTransformationMethod(null);
            // Each listener captures its own index, so a click reports the value at that position,
            // not the caption.
            final int valueIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Walks all segments and compares each one's button with the clicked view; the
                    // match reports its value, and every other segment is unpressed.
                    for (int i = 0; i < getChildCount(); i++) {
                        View v = getChildAt(i);
                        Button button = (Button) v.findViewById(R.id.button);
                        if (view == button) {
                            if (enteraction != null) {
                                screen.writeValue("_local.value", valuesArray.obtainString(valueIndex));
                                utils.sendActionMessage(enteraction);
                            }
                        } else {
                            v.setPressed(false);
                        }
                    }
                }
            });
            button.setOnTouchListener(new OnTouchListener() {
                // Consuming every touch event stops the framework's usual press handling, so the
                // pressed state set on release stays as the selection marker.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.performClick();
                        view.setPressed(true);
                    }
                    return true;
                }
            });
            // check initial state
            if (value == null && i == 0) {
                // With neither focusValue nor value, the first segment starts pressed; otherwise
                // the segment whose value equals it does, e.g. values ["a","b","c"] with "b"
                // presses the second.
                button.setPressed(true);
            } else if (valuesArray.obtainString(i).equals(value)) {
                button.setPressed(true);
            }
        }
    }

    @Override
    public void configurationChange(JsonData interaction, JsonData local) {
    }

    /**
     * Button type expected under R.id.button in the segment layout.
     */
    public static class SegmentedButton extends AppCompatButton {

        public SegmentedButton(Context context) {
            super(context);
        }

        public SegmentedButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
