/*
 * Seek bar that maps a configured number range, possibly with decimals, onto Android's integer
 * progress scale and writes the chosen value back to the screen data after a short delay.
 * configureInteraction scales min, max, value and step by a power of ten that makes them whole
 * numbers. It then divides them by the scaled step and subtracts the scaled min, so progress
 * starts at 0. Each progress change cancels the pending write and schedules a new one, so changes
 * closer together than enterActionDelay milliseconds lead to a single write of the latest value.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

public class WallabySlider extends AppCompatSeekBar implements IWallabyView {

    private IWallabyView.Utils utils;
    /**
     * A single timer serves every progress change; it is cancelled before each new schedule.
     */
    private CancelableTimer timer;
    /**
     * Last configured value. Progress and max are only reset when a new configuration brings a
     * different value, so reconfiguring with the same value keeps the user's current position.
     */
    private Number initValue = null;


    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public WallabySlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.utils = new IWallabyView.Utils(this, context, attrs);
        this.timer = new CancelableTimer();
    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {

        }
    }

    public void configureInteraction(final JsonData screen, JsonData data) {

        // Get values
        final String enterAction = data.obtainStringWithPath("enteraction");
        final String key = data.obtainStringWithPath("key");

        // Defaults when absent: min 0, max 1, value 1, step 1, and a 50 ms delay.
        final Number min = data.obtainNonEmptyNumberWithPath("value.min", 0);
        final Number max = data.obtainNonEmptyNumberWithPath("value.max", 1);
        final Number value = data.obtainNonEmptyNumberWithPath("value.value", 1);
        final Number step = data.obtainNonEmptyNumberWithPath("value.step", 1);
        final int enterActionDelay = data.obtainNonEmptyNumberWithPath("enteractionDelay", 50).intValue();

        // Uses the largest decimal count among the four numbers. Example: min 0.5, max 2.0, value
        // 1.5, step 0.25 gives 2 decimals, so the factor is 100. A whole-valued Double such as 2.0
        // still counts one decimal, which makes the factor at least 10.
        final double decimalFactor = Math.pow(10, countNumberOfDecimals(new Number[]{min, max, value, step}));
        final int convertedStepValue = (int) (step.doubleValue() * decimalFactor);
        // Continuing the example: step becomes 25, and min becomes 50 / 25 = 2. The integer
        // division truncates when min is not a multiple of step.
        final int convertedMinValue = (int) (min.doubleValue() * decimalFactor) / convertedStepValue;

        if (this.initValue == null || this.initValue.doubleValue() != value.doubleValue()) {
            this.initValue = value;

            // Set initValue
            int convertedValue = (int) (value.doubleValue() * decimalFactor) / convertedStepValue;
            // Example: value 150 / 25 = 6 and max 200 / 25 = 8, so max is set to 8 - 2 = 6 and
            // progress to 6 - 2 = 4.
            int convertedMaxValue = (int) (max.doubleValue() * decimalFactor) / convertedStepValue;
            // The max comes first, since progress is clamped to the max in place.
            this.setMax(convertedMaxValue - convertedMinValue);
            this.setProgress(convertedValue - convertedMinValue);
        }

        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

                // Drops a pending write so that only the last change in a burst is delivered.
                timer.cancel();
                timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the min offset: progress 4 becomes 6 in the example.
                        int convertedProgress = progress + convertedMinValue;
                        // Write values to store
                        utils.writeHandlerValuesToContext(screen);
                        if (decimalFactor > 1) { // Float or Double
                            // Turns step units back into the configured scale. In the example,
                            // round(6 / 100 * 25 * 100) / 100 = 150 / 100 = 1.5. The rounding
                            // removes floating-point noise from the division.
                            double calculatedValue = Math.round(convertedProgress/decimalFactor*convertedStepValue*decimalFactor) / decimalFactor;
                            if (enterAction != null) {
                                // "_local.value" is written before the action is sent, so the
                                // action can read it. The bound key is written only after the
                                // action message.
                                screen.writeValue("_local.value", calculatedValue);
                                utils.sendActionMessage(enterAction);
                            }
                            screen.writeValue(key, calculatedValue);
                        } else { // Int
                            // Integer case with factor 1: min 0 and step 2 at progress 3 gives 3 *
                            // 2 = 6.
                            int calculatedValue = convertedProgress * convertedStepValue;
                            if (enterAction != null) {
                                screen.writeValue("_local.value", calculatedValue);
                                utils.sendActionMessage(enterAction);
                            }
                            screen.writeValue(key, calculatedValue);
                        }
                    }
                }, enterActionDelay);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void configurationChange(JsonData screen, JsonData data) {

    }

    /**
     * Returns the largest decimal count of the given numbers, or 0 when none has decimals.
     */
    static private int countNumberOfDecimals(Number[] numbers) {
        int maxNumberOfDecimals = 0;
        for (Number number : numbers) {
            int numberOfDecimals = countNumberOfDecimals(number);
            if (numberOfDecimals > maxNumberOfDecimals) {
                maxNumberOfDecimals = numberOfDecimals;
            }
        }
        return maxNumberOfDecimals;
    }

    /**
     * Counts the characters after the '.' in the number's text form. Only Double and Float are
     * inspected; Integer, Long and other Number types count 0, while 2.0 as a Double counts 1.
     */
    static private int countNumberOfDecimals(Number number) {
        if(number instanceof Double) {
            double value = (Double)number;
            value = Math.abs(value);
            String text = Double.toString(value);
            int integerPlaces = text.indexOf('.');
            int decimalPlaces = text.length() - integerPlaces - 1;
            return decimalPlaces;
        } else if(number instanceof Float) {
            float value = (Float) number;
            value = Math.abs(value);
            String text = Float.toString(value);
            int integerPlaces = text.indexOf('.');
            int decimalPlaces = text.length() - integerPlaces - 1;
            return decimalPlaces;
        }
        return 0;
    }
}
