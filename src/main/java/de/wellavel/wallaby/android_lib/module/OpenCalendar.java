package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Calendar;
import java.util.Set;

/**
 * Open system intent to open the calendar or to create a calendar entry.
 * Used keys:
 *  - openCalendar
 *
 */
public class OpenCalendar extends MessageModule {
    /**
     * Message param keys, plus the extras and MIME type that the calendar editor intent reads.
     */
    private static final String TIMESTAMP = "timestamp";
    private static final String VND_ANDROID_CURSOR_ITEM_EVENT = "vnd.android.cursor.item/event";
    private static final String BEGIN_TIME = "beginTime";
    private static final String END_TIME = "endTime";

    private static final String TYPE = "type";
    private static final String OPEN = "open";
    private static final String CREATE = "create";

    private static final String URI = "uri";
    private static final String CONTENT = "content://";
    

    public OpenCalendar(Application application, ModuleManager moduleManager, JsonData params){
        super(application, moduleManager, params);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        set.add("openCalendar");

        return super.messageKeys(set);
    }

    @Override
    public void message(String key, JsonData params) {
        if(key.equals("openCalendar")){
            handleOpenCalendarIntent(params);
            return;
        }
    }

    private void handleOpenCalendarIntent(JsonData params){
        if(Logging.hasDebugLogLevel()){
            Logging.debug("New openCalendar intent...");
        }

        // Compared exactly, so "Open" or an empty type matches neither branch and the message is
        // ignored.
        String type = params.obtainNonEmptyStringWithPath(TYPE);

        if (type.equals(OPEN)) {
            String uri = params.obtainNonEmptyStringWithPath(URI);

            if(!uri.startsWith(CONTENT)){
                Logging.error("Invalid uri to open calendar: " + uri);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // Application context, not from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            try {
                application.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logging.error("There is no activity which can handle calendar events.");
            }
            return;
        }


        if(type.equals(CREATE)){
            // Epoch milliseconds, with the current time as the fallback when the param is not
            // given.
            long timestamp = params.obtainNonEmptyNumberWithPath(TIMESTAMP, System.currentTimeMillis()).longValue();

            // Calendar.getInstance uses the default time zone, so the day boundaries below are
            // local midnight.
            Calendar calendarEntryStart = Calendar.getInstance();
            calendarEntryStart.setTimeInMillis(timestamp);

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType(VND_ANDROID_CURSOR_ITEM_EVENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Both helpers change the same Calendar in place, so begin is read before
            // obtainEndOfDay changes it; only time fields change, so the date stays put. A 14:30
            // timestamp gives 00:00:00.000 to 23:59:59.999 of that day.
            intent.putExtra(BEGIN_TIME, obtainStartOfDay(calendarEntryStart).getTimeInMillis());
            intent.putExtra(END_TIME, obtainEndOfDay(calendarEntryStart).getTimeInMillis());
            try {
                application.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logging.error("There is no activity which can handle calendar events.");
            }

            return;
        }
    }

    /**
     * Changes the given Calendar and returns that same instance rather than a copy.
     */
    private Calendar obtainStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    private Calendar obtainEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar;
    }
}
