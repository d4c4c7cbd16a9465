/*
 * Opens and versions the SQLite file that DbUtils queries, and defines the schema of its fg_soc
 * table. On both first creation and upgrade, the same routine drops the old tables and builds
 * fg_soc again, so stored rows do not survive a version change.
 */
package fuel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import androidx.annotation.Nullable;

import vivo.util.VLog;

public class FgDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "fg_common_info.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * the tables.
     */
    private static final int DB_VERSION = 6;
    private Context context;

    public FgDbHelper(@Nullable Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Drops three tables but recreates only fg_soc, so charging_info and charge_term_info are left
     * absent after this runs.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS fg_soc;");
        db.execSQL("DROP TABLE IF EXISTS charging_info;");
        db.execSQL("DROP TABLE IF EXISTS charge_term_info;");
        // The time and last_mode_flag columns are the ones DbUtils filters and sorts on, together
        // with the autoincrement _id that gives row order.
        db.execSQL("CREATE TABLE fg_soc ("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time LONG NOT NULL,"
                + "formatted_time TEXT NOT NULL,"
                + "ui_soc INTEGER DEFAULT 0,"
                + "raw_soc INTEGER DEFAULT 0,"
                + "filtered_soc INTEGER DEFAULT 0,"
                + "true_soc INTEGER DEFAULT 0,"
                + "passed_charge INTEGER DEFAULT 0,"
                + "soc_coulomb REAL DEFAULT 0.0,"
                + "batt_temp REAL DEFAULT 0.0,"
                + "batt_voltage REAL DEFAULT 0.0,"
                + "batt_ibat REAL DEFAULT 0.0,"
                + "screen INTEGER DEFAULT 0,"
                + "sleep_mode INTEGER DEFAULT 0,"
                + "ic_soh INTEGER DEFAULT 0,"
                + "ic_soh_capacity INTEGER DEFAULT 0,"
                + "charge_full INTEGER DEFAULT 0,"
                + "charge_counter INTEGER DEFAULT 0,"
                + "fg_reg_info TEXT DEFAULT 0,"
                + "plugged INTEGER DEFAULT 0,"
                + "cycle INTEGER DEFAULT 0,"
                + "last_mode_flag INTEGER DEFAULT 0"
                + ");");

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        VLog.d("FgDbHelper" , "onCreate:");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VLog.d("FgDbHelper" , "onUpgrade:oldVersion=" +oldVersion);
        // SQLiteOpenHelper calls onUpgrade only when the stored version is below DB_VERSION, so
        // this branch runs on every upgrade.
        if(oldVersion < DB_VERSION){
            createTables(db);
        }
    }
}
