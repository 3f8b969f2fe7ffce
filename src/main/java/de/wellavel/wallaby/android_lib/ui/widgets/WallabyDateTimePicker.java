/*
 * Adds date and time dialogs to WallabyDateTimeView through two click-emitter views whose ids come
 * from layout attributes. Picking a date or time changes only those fields of a fresh calendar
 * from getCurrentCalendar and passes it to sendUpdateToServer. Each dialog is built on its first
 * click with the current values and reused on later clicks, across configureInteraction calls too.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Calendar;

public class WallabyDateTimePicker extends WallabyDateTimeView {

    private int dateClickEmitterID;
    private int timeClickEmitterID;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    public WallabyDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // findViewById returns null for an id that matches no child, and that emitter is then left
        // without a listener.
        dateClickEmitterID = obtainResourceId(attrs, R.styleable.WallabyDateTimePicker_dateClickEmitter);
        timeClickEmitterID = obtainResourceId(attrs, R.styleable.WallabyDateTimePicker_timeClickEmitter);
    }

    @Override
    public void configureInteraction(JsonData screen, JsonData interaction) {
        super.configureInteraction(screen, interaction);
        // The text fields are checked after super.configureInteraction has run; missing ones are
        // only logged, and the emitters are still wired.
        if (dateText == null && timeText == null) {
            Logging.warn("No clickEmitter attribute set.");
        }
        if (dateText == null) {
            Logging.warn("No dateReceiver attribute set.");
        }
        View dateClickEmitter = findViewById(dateClickEmitterID);
        View timeClickEmitter = findViewById(timeClickEmitterID);

        if (dateClickEmitter != null) {
            dateClickEmitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentCal = getCurrentCalendar();
                    // The dialog's starting date is taken only here, when it is first built.
                    if (datePickerDialog == null) {
                        datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                Calendar currentCal = getCurrentCalendar();
                                // Keeps the time of day and replaces only year, zero-based month
                                // and day; for example March is month 2.
                                currentCal.set(year, month, dayOfMonth);
                                sendUpdateToServer(currentCal);
                            }
                        }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerDialog.show();
                }
            });
        }

        if (timeClickEmitter != null) {
            timeClickEmitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentCal = getCurrentCalendar();
                    // Read on every click, but it only takes effect when the dialog is first
                    // built.
                    boolean is24h = DateFormat.is24HourFormat(getContext());
                    if (timePickerDialog == null) {
                        timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                Calendar currentCal = getCurrentCalendar();
                                // Keeps the current date and seconds, and sets only hour and
                                // minute.
                                currentCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH), hour, minute);
                                sendUpdateToServer(currentCal);
                            }
                        }, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), is24h);
                    }
                    timePickerDialog.show();
                }
            });
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private int obtainResourceId(AttributeSet attrs, int fieldId) {
        // Looks up the id in the WallabyDateTimePicker styleable.
        return Resources.obtainResourceId(attrs, R.styleable.WallabyDateTimePicker, fieldId);
    }
}
