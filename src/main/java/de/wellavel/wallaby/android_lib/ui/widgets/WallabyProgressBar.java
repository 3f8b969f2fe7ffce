/*
 * Horizontal progress bar widget with an optional centred text over it that shows the value, an
 * optional suffix and optionally the total. The constructor reads the XML attributes
 * showProgressText, showTotalText, numberAppendix, animateDuration and textColor. It then applies
 * overwritable default drawables and stacks the text view over the bar in this frame.
 * configureInteraction reads values.style, values.progress and values.progressMax from the local
 * data. It can swap in drawables for the named style, then sets the maximum and either jumps to
 * the value or animates to it from 0 with ProgressBarAnimation.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyProgressBar extends FrameLayout implements IWallabyView {
    /**
     * The style name from values.style is appended to these prefixes to find the style drawables.
     */
    private static final String PROGRESSBAR_BACKGROUND_STYLE_PREFIX = "progressbar_background_";
    private static final String PROGRESSBAR_PROGRESS_STYLE_PREFIX = "progressbar_progress_";
    private static final String PROGRESSBAR_PROGRESS = "progressbar_progress";
    private static final String PROGRESSBAR_BACKGROUND = "progressbar_background";
    /**
     * Fully transparent ARGB colour, used as the text background so the bar shows through.
     */
    private static final String COLOR_STRING = "#00000000";

    /**
     * Dotted paths into the interaction's local data.
     */
    private static final String PROGRESS_MAX = "values.progressMax";
    private static final String PROGRESS = "values.progress";
    private static final String STYLE = "values.style";

    private Utils utils;

    private ProgressBar progressBar;
    /**
     * Animation length in milliseconds; 0 or less sets the value without animating.
     */
    private int animateDuration;
    private boolean showProgressNumber;
    private boolean showTotalNumber;
    private String numberAppendix;
    /**
     * Created only when showProgressNumber is true; configureInteraction touches it only under
     * that same flag.
     */
    private TextView percentText;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyProgressBar(Context context) {
        this(context, null);
    }

    public WallabyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.utils = new Utils(this, context, attrs);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The horizontal style gives a determinate bar instead of the default spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(params);
        this.showProgressNumber = obtainResourceBoolean(attrs, R.styleable.WallabyProgressBar_showProgressText, false);
        this.showTotalNumber = obtainResourceBoolean(attrs, R.styleable.WallabyProgressBar_showTotalText, false);
        this.numberAppendix = obtainResourceString(attrs, R.styleable.WallabyProgressBar_numberAppendix);
        // Attributes left out default to false, null and 0.
        this.animateDuration = obtainResourceInt(attrs, R.styleable.WallabyProgressBar_animateDuration, 0);
        // Black unless the attribute gives a colour or a colour resource. A textColor string that
        // parses overrides this below.
        int textColor = Resources.obtainColorAttr(attrs, R.styleable.WallabyProgressBar, R.styleable.WallabyProgressBar_textColor, Color.BLACK);
        {
            // When a default drawable is missing, the error is logged and the platform drawable
            // stays.
            Drawable drawable = Resources.obtainOverwritableDrawable(PROGRESSBAR_BACKGROUND);
            if (drawable == null) {
                Logging.error("Could not get default progressbar background style");
            } else {
                progressBar.setBackground(drawable);
            }
        }
        {
            Drawable drawable = Resources.obtainOverwritableDrawable(PROGRESSBAR_PROGRESS);
            if (drawable == null) {
                Logging.error("Could not get default progressbar background style");
            } else {
                progressBar.setProgressDrawable(drawable);
            }
        }

        // The bar is added before the text; a FrameLayout draws later children on top, so the text
        // lies over the bar.
        addView(progressBar);

        if (showProgressNumber) {
            this.percentText = new TextView(context);
            LinearLayout.LayoutParams percentTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            percentText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            percentText.setLayoutParams(percentTextParams);
            percentText.setTextColor(textColor);
            String color = obtainResourceString(attrs,R.styleable.WallabyProgressBar_textColor);
            if (color != null){
                try {
                    percentText.setTextColor(Color.parseColor(color));
                } catch (IllegalArgumentException ex){
                    // An unparsable colour string keeps the colour set from the attribute lookup
                    // above.
                    Logging.error("Invalid percent text color.");
                }
            }
            percentText.setBackgroundColor(Color.parseColor(COLOR_STRING));
            addView(percentText);
        }
    }

    @Override
    public void displayInteractionName(String interactionName) {
        // The editor preview shows a bar filled to 50 of 100.
        if (isInEditMode()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setLayoutParams(params);
            progressBar.setMax(100);
            progressBar.setProgress(50);
            addView(progressBar);
        }
    }

    @Override
    public void configureInteraction(JsonData interaction, JsonData local) {
        String style = local.obtainStringWithPath(STYLE);
        // Without a style the current drawables are kept; each of the two style drawables is
        // looked up and applied on its own.
        if (style != null) {
            Drawable drawable = Resources.obtainStyleDrawable(PROGRESSBAR_BACKGROUND_STYLE_PREFIX + style);
            if (drawable == null) {
                Logging.warn("Could not get style: '" + PROGRESSBAR_BACKGROUND_STYLE_PREFIX + style + "'");
            } else {
                progressBar.setBackground(drawable);
            }

            drawable = Resources.obtainStyleDrawable(PROGRESSBAR_PROGRESS_STYLE_PREFIX + style);
            if (drawable == null) {
                Logging.warn("Could not get style: '" + PROGRESSBAR_PROGRESS_STYLE_PREFIX + style + "'");
            } else {
                progressBar.setProgressDrawable(drawable);
            }
        }
        // The bar is reset before the values are read, so missing values leave it empty.
        progressBar.setProgress(0);

        int progressMax = local.obtainNonEmptyNumberWithPath(PROGRESS_MAX, Integer.valueOf(-1)).intValue();
        int progressVal = local.obtainNonEmptyNumberWithPath(PROGRESS, Integer.valueOf(-1)).intValue();
        // -1 is the "missing" sentinel, so an explicit -1 in the data is also rejected.
        if (progressVal == -1 || progressMax == -1) {
            Logging.error("Progress or max value not set in json interaction data");
            return;
        }

        if (showProgressNumber) {
            // The text shows the final value at once, even while the bar is still animating
            // towards it.
            this.percentText.setText(createNumberText(progressVal, progressMax));
        }
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current max. With an old max of 100, a value of 150 out of 200 would otherwise stick at
        // 100.
        progressBar.setMax(progressMax);
        if (this.animateDuration > 0) {
            // The animation always starts from 0, not from the bar's previous value.
            ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, progressVal);
            anim.setDuration(this.animateDuration);
            progressBar.startAnimation(anim);
        } else {
            progressBar.setProgress(progressVal);
        }
    }

    /**
     * Builds the label from the value and max. With value 3, max 10 and appendix "%", it gives "3%
     * / 10%" when the total is shown and "3%" otherwise; with no appendix it gives "3 / 10".
     */
    private String createNumberText(int value, int max){
        String result = String.valueOf(value);
        if (this.numberAppendix != null) {
            result += this.numberAppendix;
        }
        if (showTotalNumber) {
            result += " / " + String.valueOf(max);
            if (this.numberAppendix != null) {
                result += this.numberAppendix;
            }
        }
        return result;
    }

    /**
     * These helpers read attributes from the WallabyProgressBar styleable, falling back to the
     * given default where one is passed.
     */
    private int obtainResourceInt(AttributeSet attrs, int resourceIntArrayId, int defaultValue) {
        return Resources.obtainIntAttr(attrs, R.styleable.WallabyProgressBar, resourceIntArrayId, defaultValue);
    }

    private String obtainResourceString(AttributeSet attrs, int resourceStringId) {
        return Resources.obtainStringAttr(attrs, R.styleable.WallabyProgressBar, resourceStringId);
    }

    private int obtainResourceId(AttributeSet attrs, int resourceIdArrayId, int defaultId) {
        return Resources.obtainResourceId(attrs, R.styleable.WallabyProgressBar, resourceIdArrayId, defaultId);
    }

    private boolean obtainResourceBoolean(AttributeSet attrs, int resourceId, boolean defaultBool) {
        return Resources.obtainBooleanAttr(attrs, R.styleable.WallabyProgressBar, resourceId, defaultBool);
    }

    @Override
    public void configurationChange(JsonData interaction, JsonData local) {
    }

    /**
     * Moves the bar linearly between two values over the animation's duration.
     */
    private class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Interpolates linearly and truncates. From 0 to 80 at interpolatedTime 0.5 this gives
            // 40, and at 0.99 it gives 79.2, shown as 79.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }
}
