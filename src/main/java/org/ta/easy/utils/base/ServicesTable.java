/*
 * Defines the services table: its column names, its create statement and the URI it is notified
 * under. Both database helpers use it through SQLiteTableProvider.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {
    protected static final String TABLE_NAME = "services";
    private static final String TRIGGER = "prevent_duplicate_keys";
    private static String TAG = "ServicesTable";

    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY,
            TABLE_NAME));
    ServicesTable() {
        super(TABLE_NAME, true);

    }

    public interface Columns {

        String ROWID = "rowid";
        String ID = "srv_id";
        String PROTOCOL = "web";
        String IP = "srv_ip";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
    }

    public void onCreate(SQLiteDatabase database) {
        // srv_id is declared INTEGER PRIMARY KEY, which in SQLite makes it the rowid itself, so a
        // row URI such as .../services/5 selects srv_id 5.
        database
            .execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" + "[" + Columns.ID + "] "
                    + "INTEGER NOT NULL PRIMARY KEY UNIQUE," + "[" + Columns.PROTOCOL + "] "
                    + "CHAR (8) NOT NULL," +
                    "[" + Columns.IP + "] " + "TEXT NOT NULL," + "[" + Columns.FORMAT + "] "
                    + "CHAR(5) NOT NULL," +
                    "[" + Columns.DETAIL + "] " + "CHAR(6) NOT NULL);");
    }

    /**
     * Never changes the schema. Targets 0 and 1 log one message and target 2 logs another; every
     * other step, such as (20,21), does nothing.
     */
    public void onUpgrade(SQLiteDatabase database, int from, int to) {
        if (to != 0 && to != 1) {
            if (to == 2) {
                Log.i(TAG, "Database version 2 or less is not updatable.");
            }
        }
        else {
            Log.i(TAG, "Database version 1 or less is not updatable.");
        }
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }
}
