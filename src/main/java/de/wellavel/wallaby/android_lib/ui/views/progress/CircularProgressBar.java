/*
 * Shows a progress indicator in one of two modes chosen at construction. In percentage mode it
 * shows a horizontal-style bar with a 0–100 range and a centred percent label on a layer above it.
 * Otherwise it shows only a small spinner-style bar. defineProgress and hasStarted change nothing
 * outside percentage mode, and hasError writes to the label only if it exists. ProgressBarWrapper
 * styles the bar with drawables that can be overridden by name, and also styles the outer label
 * when the label already exists.
 */
package de.wellavel.wallaby.android_lib.ui.views.progress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.utils.Logging;

/**
 * Simple view showing a progress bar with percentage.
 */
public class CircularProgressBar extends FrameLayout {

	/**
	 * Fixed at construction. percentageText is non-null exactly when this is true.
	 */
	private boolean showProgress;
	private ProgressBarWrapper progressBar;
	private TextView percentageText;

	public CircularProgressBar(Context context, boolean showProgress) {
		this(context, null, showProgress);
	}

	private CircularProgressBar(Context context, AttributeSet attrs, boolean showProgress) {
		super(context, attrs);

		this.showProgress = showProgress;

		float density = getContext().getResources().getDisplayMetrics().density;

		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout background = new LinearLayout(getContext());
		LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		background.setGravity(Gravity.CENTER);
		background.setLayoutParams(backgroundParams);

		addView(background);

		LinearLayout progressLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		progressLayout.setGravity(Gravity.CENTER);
		progressLayout.setLayoutParams(progressLayoutParams);

		addView(progressLayout);

		if (this.showProgress) {

			percentageText = new TextView(context);
			// One value serves as the text size, given in sp by setTextSize's default unit, and as
			// the horizontal padding in pixels. Density 2 gives 40 for both.
			int padding = (int) (density * 20);
			percentageText.setTextSize(padding);
			LinearLayout.LayoutParams percentageTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			percentageTextParams.gravity = Gravity.CENTER;
			int paddingSmall = (int) (density * 5);
			percentageText.setPadding(padding, paddingSmall, padding, paddingSmall);
			percentageText.setLayoutParams(percentageTextParams);

			progressLayout.addView(percentageText);

			// The label is created above, before this wrapper, so the wrapper's constructor finds
			// it non-null and can give it a background.
			progressBar = new ProgressBarWrapper(context, android.R.attr.progressBarStyleHorizontal);
			// A maximum of 100 makes the bar's progress match the percent shown in the label.
			progressBar.setMax(100);

		} else {

			progressBar = new ProgressBarWrapper(context, android.R.attr.progressBarStyleSmall);

		}

		background.addView(progressBar);

		progressBar.invalidate();
	}

	/**
	 * The label shows the value as passed, while ProgressBar keeps its own progress within 0 and
	 * the maximum.
	 */
	public void defineProgress(int progress) {
		if (showProgress) {
			progressBar.setProgress(progress);
			percentageText.setText(progress + "%");
			progressBar.invalidate();
		}
	}

	public void hasStarted() {
		if (showProgress) {
			percentageText.setText("0%");
		}
	}

	/**
	 * Checks the label rather than the mode. The result is the same, because the label exists only
	 * in percentage mode.
	 */
	public void hasError() {
		if (percentageText != null) {
			percentageText.setText(Resources.obtainStringResource(R.string.error));
		}
	}

	private class ProgressBarWrapper extends ProgressBar {

		public ProgressBarWrapper(Context context, int style) {
			super(context, null, style);

			float density = getContext().getResources().getDisplayMetrics().density;

			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			// Each drawable is looked up by name. If one is missing, the error is logged and the
			// bar keeps its style default.
			Drawable backgroundDrawable = Resources.obtainOverwritableDrawable("progressbar_circular_background");
			if (backgroundDrawable == null) {
				Logging.error("Could not get brackground drawable.");
			} else {
				setBackground(backgroundDrawable);
			}

			Drawable progressDrawable = Resources.obtainOverwritableDrawable("progressbar_circular_progress");
			if (progressDrawable == null) {
				Logging.error("Could not get progress drawable.");
			} else {
				setProgressDrawable(progressDrawable);
			}

			Drawable progressTextDrawable = Resources.obtainOverwritableDrawable("progressbar_circular_progress_text");
			if (progressTextDrawable == null) {
				// In spinner mode the label is null, so a drawable found here is not used.
				Logging.error("Could not get progressText drawable.");
			} else if (percentageText != null) {
				percentageText.setBackground(progressTextDrawable);
			}


		}
	}

}
