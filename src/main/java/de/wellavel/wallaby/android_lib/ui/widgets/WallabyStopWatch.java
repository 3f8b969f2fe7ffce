/*
 * Chronometer that shows an elapsed time through a format string attribute, which receives hours,
 * minutes and seconds in that order. configureInteraction reads a running flag and a base time in
 * milliseconds from the data and records the current wall-clock time. If running, it starts
 * ticking, and each tick shows the base plus the time passed since configuration. Otherwise it
 * stops and shows the base time once.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public class WallabyStopWatch extends Chronometer implements IWallabyView {

    private final static String BASE_TIME = "values.baseTime";
    private final static String RUNNING = "values.running";

    private IWallabyView.Utils utils;
    /**
     * Read from the format XML attribute. It must take three integer arguments: hours, minutes,
     * seconds.
     */
    private String format;

    /**
     * Wall-clock milliseconds at the last configureInteraction; each tick measures elapsed time
     * from here.
     */
    private long startTime;

    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public WallabyStopWatch(Context context) {
        this(context, null);
    }

    public WallabyStopWatch(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WallabyStopWatch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.utils = new IWallabyView.Utils(this, context, attrs);
        this.format = obtainStringAttr(attrs, R.styleable.WallabyStopWatch_format);
    }

    public void configureInteraction(final JsonData screen, JsonData data) {

        // Get value
        final boolean running = data.obtainNonEmptyBooleanWithPath(RUNNING, false);
        final long baseTime = data.obtainNonEmptyNumberWithPath(BASE_TIME, 0).longValue();

        this.startTime = System.currentTimeMillis();
        // The base holds the configured millisecond offset, which the tick listener reads back
        // through getBase.
        this.setBase(baseTime);

        this.setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // running is captured when the listener is created, so a stopped configuration
                // never updates the text from a tick.
                if (!running) {
                    return;
                }
                // Example: base 5000 ms and 2500 ms since configuration gives 7500 ms, shown as 0
                // h 0 min 7 s.
                long time = System.currentTimeMillis() - startTime + chronometer.getBase();
                updateChronometerTime(time);
            }
        });

        if (running) {
            this.start();
        } else {
            this.stop();
            updateChronometerTime(baseTime);
        }
    }

    private void updateChronometerTime(long time) {
        // Example: 3 723 000 ms gives 3723 % 60 = 3 s, 62 % 60 = 2 min and 1 h. Hours wrap at 24,
        // so a full day shows as 0.
        int seconds = (int) (time / 1000) % 60 ;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        int hours   = (int) ((time / (1000 * 60 * 60)) % 24);
        this.setText(String.format(format, hours, minutes, seconds));
    }

    private static String obtainStringAttr(AttributeSet attrs, int attr) {
        return Resources.obtainStringAttr(attrs, R.styleable.WallabyStopWatch, attr);
    }

    public void configurationChange(JsonData screen, JsonData data) {

    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {

        }
    }

}
