/*
 * Reads the SQLite table "fg_soc" through the given helper to report on the rows whose
 * last_mode_flag is set. One query measures how long the flag has been set, and the other checks
 * whether the newest row has it. Each method opens a readable database and closes its cursor in a
 * finally block. Any exception is logged and the default result is returned: 0 for the duration
 * and false for the flag check.
 */
package fuel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import talvebex.TalveBexLog;

public class DbUtils {

    private static final String TABLE_SOC = "fg_soc";

    /**
     * Only rows with last_mode_flag = 1 are selected, newest _id first, so the else/break branch
     * never fires and the loop walks every flagged row. The result is the time of the newest
     * flagged row minus the time of the oldest flagged row. For example, flagged rows with times
     * 1000, 4000 and 9000 give 9000 − 1000 = 8000. With no flagged rows, or on error, the result
     * is 0.
     */
    public static long queryLastModeDuration(FgDbHelper mDbHelper) {
        long duration = 0L;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String selection = "last_mode_flag" + "=?";
            String[] selectionArgs = { "1" };
            String[] columns = new String[] {"time" , "last_mode_flag"};
            cursor = db.query(TABLE_SOC,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "_id desc",
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int flagPos = cursor.getColumnIndex("last_mode_flag");
                int timePos = cursor.getColumnIndex("time");
                long firstTimeStamp = 0L;
                long lastTimeStamp = 0L;
                do {
                    int flag = cursor.getInt(flagPos);
                    long time = cursor.getLong(timePos);
                    TalveBexLog.logDebug("DBUtils", "flag=" + flag
                            + ",firstTimeStamp=" + firstTimeStamp
                            + ",lastTimeStamp=" + lastTimeStamp);
                    if (flag == 1) {
                        // The first row seen is the newest one, so its time is kept as the upper
                        // bound while lastTimeStamp keeps moving back to older rows.
                        if (firstTimeStamp == 0) {
                            firstTimeStamp = time;
                        }
                        lastTimeStamp = time;
                    } else {
                        break;
                    }
                } while (cursor.moveToNext());
                duration = firstTimeStamp - lastTimeStamp;
            }
        } catch (Exception e) {
            TalveBexLog.logDebug("DBUtils", "getLastModeDuration error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return duration;
    }

    /**
     * Looks only at the single newest row, using the "_id desc" order with a limit of "1". The
     * result is true only when that row's last_mode_flag is 1; an empty table or an error gives
     * false.
     */
    public static boolean isEnterLastMode(FgDbHelper mDbHelper) {
        Cursor cursor = null;
        boolean isLastMode = false;

        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.query(TABLE_SOC,
                    new String[] {"last_mode_flag"},
                    null, null, null, null, "_id desc", "1");
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex("last_mode_flag");
                int value = cursor.getInt(index);
                if (value == 1) {
                    isLastMode = true;
                }
                TalveBexLog.logDebug("DBUtils", "value=" + value);
            }
        } catch (Exception e) {
            TalveBexLog.logDebug("DBUtils", "isEnterLastMode error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isLastMode;
    }
}
