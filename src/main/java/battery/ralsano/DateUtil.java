/*
 * Static helpers that format epoch milliseconds and compare times against strings in the form
 * yyyy-MM-dd HH:mm:ss, in the default time zone. Each call builds its own SimpleDateFormat. A
 * parse failure is logged and makes the range checks return false.
 */
package battery.ralsano;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.util.FuelLog2;

public class DateUtil {
    public DateUtil() {
    }

    /**
     * Local calendar date such as 2024-03-05, used as the night key in the service.
     */
    public static String formatDate(long mCurrentTimeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(mCurrentTimeMillis));
    }

    /**
     * 12-hour time with no AM or PM marker; non-positive input returns "". Example: 17:05 gives
     * 5:05.
     */
    public static String formatTime12h(long mAlertTime) {
        if (mAlertTime <= 0L) {
            return "";
        } else {
            Date date = new Date(mAlertTime);
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
            return sdf.format(date);
        }
    }

    public static String formatTime24h(long mAlertTime) {
        if (mAlertTime <= 0L) {
            return "";
        } else {
            Date date = new Date(mAlertTime);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(date);
        }
    }

    /**
     * Hour from 0 to 23 in the default time zone; the service uses it to choose the AM or PM
     * string.
     */
    public static int getHourOfDay(long mAlertTime) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(mAlertTime);
        return instance.get(Calendar.HOUR_OF_DAY);
    }

    public static String todayDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date());
    }

    /**
     * The time is formatted and parsed back, which drops the milliseconds, and then compared with
     * both ends inclusive. Example: 07:00:00.500 becomes 07:00:00 and falls inside a window ending
     * at 07:00:00.
     */
    public static boolean isTimeInRange(long preparedTime, String startTime, String endTime) {
        if (startTime != null && endTime != null) {
            Date start = null;
            Date end = null;
            Date nowDate = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = sdf.format(new Date(Long.parseLong(String.valueOf(preparedTime))));

            try {
                nowDate = sdf.parse(dateString);
                start = sdf.parse(startTime);
                end = sdf.parse(endTime);
            } catch (ParseException e) {
                FuelLog2.logError("DateUtil", e.getMessage());
            }

            FuelLog2.logDebug("DateUtil", "start " + startTime + ", end " + endTime + ", preparedTime " + dateString);
            return start != null && end != null && nowDate != null && nowDate.getTime() >= start.getTime() && nowDate.getTime() <= end.getTime();
        } else {
            return false;
        }
    }

    /**
     * Start inclusive and end exclusive, and the current time keeps its milliseconds, so
     * 23:59:59.5 is outside a window ending at 23:59:59.
     */
    public static boolean isNowBetween(String startTime, String endTime) {
        if (startTime != null && endTime != null) {
            Date start = null;
            Date end = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = new Date(System.currentTimeMillis());

            try {
                start = sdf.parse(startTime);
                end = sdf.parse(endTime);
            } catch (ParseException e) {
                FuelLog2.logError("DateUtil", e.getMessage());
            }

            FuelLog2.logDebug("DateUtil", "start " + startTime + ", end " + endTime + ", now " + sdf.format(nowDate));
            return start != null && end != null && nowDate.getTime() >= start.getTime() && nowDate.getTime() < end.getTime();
        } else {
            return false;
        }
    }

    /**
     * Field 5 is Calendar.DATE, so one calendar day is added with month rollover. Example: January
     * 31 gives February 01.
     */
    public static String tomorrowDate() {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(5, 1);
        Date tomorrow = c.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(tomorrow);
    }
}
