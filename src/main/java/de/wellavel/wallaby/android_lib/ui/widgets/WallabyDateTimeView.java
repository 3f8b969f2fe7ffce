/*
 * Displays a date, a time or both from a Calendar in two text views, formatted per the dateFormat
 * and timeFormat attributes read in the constructor. The first configureInteraction call runs
 * init, which binds the text views and builds the formatters. Each call then turns the
 * interaction's "value" array of up to six numbers (year, month, day, hour, minute, second) into a
 * new Calendar and refreshes the views. sendUpdateToServer takes a changed Calendar, refreshes the
 * views, writes back as many fields as the last array had under "_local.value", and sends the
 * input_enter action.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WallabyDateTimeView extends LinearLayout implements IWallabyView {

    /**
     * Value last shown; null until the first configureInteraction, then replaced by it and by
     * every sendUpdateToServer.
     */
    private Calendar currentCalendar;

    /**
     * Attribute values that pick a predefined DateFormat style; any other non-null value except
     * "none" is used as a SimpleDateFormat pattern.
     */
    private static final String longFormatKey = "long";
    private static final String shortFormatKey = "short";
    private static final String mediumFormatKey = "medium";
    private static final String fullFormatKey = "full";
    private static final String noneFormatKey = "none";

    /**
     * Fallback patterns, used only when SimpleDateFormat rejects the pattern given in the
     * attribute.
     */
    private static final String defaultTimeFormatString = "HH:mm:ss";
    private static final String defaultDateFormatString = "dd.MM.yyyy";

    /**
     * Action sent after a changed value has been written into the screen.
     */
    private static final String inputEnterKey = "input_enter";

    /**
     * Makes init run once, on the first configureInteraction rather than in the constructor.
     */
    private boolean initialized = false;

    /**
     * Null when the matching attribute is missing or "none"; the update methods then leave that
     * text view unchanged.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    protected TextView dateText;
    protected TextView timeText;

    private JsonData currentScreen;
    /**
     * Length of the last received value array; it limits how many fields sendUpdateToServer writes
     * back, so a three-element array gets back only year, month and day.
     */
    private int dateSize;

    private String dateFormatString;
    private String timeFormatString;
    private Utils utils;

    public Calendar getCurrentCalendar() {
        return currentCalendar;
    }

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyDateTimeView(Context context) {
        this(context, null);
    }

    public WallabyDateTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallabyDateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // An app-supplied layout named "datetimeview" replaces the library's default one, so init
        // only relies on the ids date and time.
        int layoutId = Resources.obtainOverwritableLayoutId("datetimeview", R.layout.__default__datetimeview);
        LayoutInflater.from(getContext()).inflate(layoutId, this);

        this.utils = new Utils(this, context, attrs);

        dateFormatString = obtainStringAttr(attrs, R.styleable.WallabyDateTimeView_dateFormat);
        timeFormatString = obtainStringAttr(attrs, R.styleable.WallabyDateTimeView_timeFormat);
    }

    /**
     * A missing child, or one that is not a TextView, only logs a warning and leaves its field
     * null, which makes the matching update method skip it.
     */
    protected void init() {
        View dateView = findViewById(R.id.date);
        View timeView = findViewById(R.id.time);
        if (dateView instanceof TextView) {
            dateText = (TextView) dateView;
        } else {
            Logging.warn("No date text view defined in datetime layout.");
        }
        if (timeView instanceof TextView) {
            timeText = (TextView) timeView;
        } else {
            Logging.warn("No time text view defined in datetime layout.");
        }

        // In the layout editor only the views are bound; no formatters are built, so nothing is
        // ever written into them.
        if (isInEditMode()) {
            return;
        }

        Locale locale = BaseApplication.obtainLocale();

        initDateFormat(getContext(), locale);
        initTimeFormat(getContext(), locale);

        // Replaces whatever layout params the parent assigned with wrap_content on both axes and
        // forces a horizontal row.
        applyLayoutParams();
    }

    private void applyLayoutParams() {
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
    }

    private void initTimeFormat(Context context, Locale locale) {
        if (timeFormatString == null || timeFormatString.equals(noneFormatKey)) {
            // do not show time view
        } else if (timeFormatString.equals(shortFormatKey)) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        } else if (timeFormatString.equals(mediumFormatKey)) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        } else if (timeFormatString.equals(longFormatKey)) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, locale);
        } else if (timeFormatString.equals(fullFormatKey)) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.FULL, locale);
        } else {
            timeFormat = initCustomFormat(timeFormatString, defaultTimeFormatString, locale);
        }
    }

    /**
     * Same mapping as initTimeFormat, but with date styles and the dd.MM.yyyy fallback.
     */
    private void initDateFormat(Context context, Locale locale) {
        if (dateFormatString == null || dateFormatString.equals(noneFormatKey)) {
            // do not show date view
        } else if (dateFormatString.equals(shortFormatKey)) {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        } else if (dateFormatString.equals(mediumFormatKey)) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        } else if (dateFormatString.equals(longFormatKey)) {
            dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        } else if (dateFormatString.equals(fullFormatKey)) {
            dateFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
        } else {
            dateFormat = initCustomFormat(dateFormatString, defaultDateFormatString, locale);
        }
    }



    @Override
    public void configurationChange(JsonData currentScreen, JsonData interaction) {
        // no-op
    }

    @Override
    public void displayInteractionName(String interactionName) {
        if (isInEditMode()) {
            TextView textView = new TextView(this.getContext());
            textView.setText("Interaction: \"" + interactionName + "\"");
            this.addView(textView);
        }
    }

    @Override
    public void configureInteraction(JsonData currentScreen, JsonData interaction) {

        // The formatters need the application locale, so they are built here rather than when the
        // view is inflated.
        if (!initialized) {
            init();
            initialized = true;
        }

        this.currentScreen = currentScreen;

        // Missing trailing elements fall back to the second argument of each lookup below, so a
        // one-element array yields January 1st of that year at midnight.
        JsonDataArray list = interaction.obtainNonEmptyArrayWithPath("value");
        dateSize = list.length();
        int year = list.obtainNonEmptyNumber(0, 1970).intValue();
        int month = list.obtainNonEmptyNumber(1, 1).intValue();
        int day = list.obtainNonEmptyNumber(2, 1).intValue();
        int hour = list.obtainNonEmptyNumber(3, 0).intValue();
        int min = list.obtainNonEmptyNumber(4, 0).intValue();
        int sec = list.obtainNonEmptyNumber(5, 0).intValue();

        // getInstance starts from the current moment, and this set call leaves MILLISECOND alone,
        // so the milliseconds of the moment of the call remain.
        currentCalendar = Calendar.getInstance();
        // Calendar months are zero-based while the array is one-based, hence month - 1; the
        // default lenient Calendar rolls month 13 over into January of the next year.
        currentCalendar.set(year, month - 1, day, hour, min, sec);

        updateDateView(currentCalendar);

        updateTimeView(currentCalendar);
    }

    /**
     * Takes the new Calendar as the current value, so the display updates even when nothing can be
     * sent.
     */
    protected void sendUpdateToServer(Calendar newCal) {
        currentCalendar = newCal;

        updateDateView(currentCalendar);

        updateTimeView(currentCalendar);

        // Fields are appended in the same order they were read, stopping at dateSize; before any
        // configureInteraction dateSize is 0 and the list stays empty.
        JsonDataArray list = new JsonDataArray();
        if (dateSize > 0) {
            list.add(newCal.get(Calendar.YEAR));
        }
        if (dateSize > 1) {
            // the server expects 1-based months, like the values read in configureInteraction
            list.add(newCal.get(Calendar.MONTH) + 1);
        }
        if (dateSize > 2) {
            list.add(newCal.get(Calendar.DAY_OF_MONTH));
        }
        if (dateSize > 3) {
            list.add(newCal.get(Calendar.HOUR_OF_DAY));
        }
        if (dateSize > 4) {
            list.add(newCal.get(Calendar.MINUTE));
        }
        if (dateSize > 5) {
            list.add(newCal.get(Calendar.SECOND));
        }
        // Without a screen from configureInteraction, the views still show the new value but
        // nothing is written or sent.
        if (currentScreen == null) {
            Logging.error("Current screen context is null");
            return;
        }
        // The value is written before the action is sent, so the action is sent only after
        // "_local.value" holds the new list.
        currentScreen.writeValue("_local.value", list);
        utils.sendActionMessage(inputEnterKey);
    }

    protected void updateDateView(Calendar updatedTime) {
        if (dateFormat != null && dateText != null) {
            // A text view detached from its parent is added back, and addView puts it at the end
            // of this row.
            if (dateText.getParent() == null) {
                addView(dateText);
            }
            dateText.setText(dateFormat.format(updatedTime.getTime()));
        }
    }

    protected void updateTimeView(Calendar updatedTime) {
        if (timeFormat != null && timeText != null) {
            if (timeText.getParent() == null) {
                addView(timeText);
            }
            // The comma separates the time from the date and is left out when no date format is
            // set.
            String text = dateFormat != null ? ", " : "";
            text += timeFormat.format(updatedTime.getTime());
            timeText.setText(text);
        }
    }

    /**
     * Falls back to defaultString when the given pattern is invalid; if that also fails, the
     * unexpected error is raised and null is returned.
     */
    private DateFormat initCustomFormat(String given, String defaultString, Locale locale) {
        try {

            return new SimpleDateFormat(given, locale);
        } catch (IllegalArgumentException e) {
            Logging.error("Invalid date format: \"" + given + "\". Use default format: \"" + defaultString + "\"");
            try {
                return new SimpleDateFormat(defaultString, locale);
            } catch (IllegalArgumentException e2) {
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode18);
            }
        }
        return null;
    }

    private static String obtainStringAttr(AttributeSet attrs, int propId) {
        return Resources.obtainStringAttr(attrs, R.styleable.WallabyDateTimeView, propId);
    }
}
