package b.b.b.c;

import java.util.Calendar;

/**
 * Time-of-day helpers for the charge beans: a time in ms since the epoch gives the minutes since
 * local midnight, e.g. 09:30 gives 570.
 */
public class TimeUtils {

    public static int getMinutesOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public static int toMinutes(long timeMillis) {
        return getMinutesOfDay(timeMillis);
    }
}
