/*
 * Defines the settings table, where each row stores a text value under a unique val key. It also
 * holds the per-version SQL that rebuilds the table at target versions 7, 9 and 11.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {
    protected static final String TABLE_NAME = "settings";
    private static final String TRIGGER = "prevent_duplicate_keys";
    private static String TAG = "SettingsTable";
    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY,
            TABLE_NAME));

    SettingsTable() {
        super(TABLE_NAME, true);

    }

    public interface Columns {
        String ROWID = "rowid";
        @Deprecated
        String ID = "srv_id";
        /**
         * UNIQUE on val works with the base insert's CONFLICT_REPLACE, so inserting the same val
         * twice leaves a single row holding the latest title.
         */
        String TYPE = "val";
        String JSON = "title";
    }

    /**
     * Only the title column, which holds the stored value.
     */
    public static String[] getProjection() {
        return new String[] {
                Columns.JSON,
        };
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" + "["
                + Columns.TYPE + "] " + "CHAR (10) NOT NULL UNIQUE," + "[" + Columns.JSON + "] "
                + "TEXT" + ");");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVer, int newVer) {
        // Cases 7, 0 and 1 share one branch, and only 0 and 1 log; its create does nothing if the
        // table already exists. Case 9 drops the table and rebuilds it with srv_id, then falls
        // through into 11. Case 11 drops it again and rebuilds it with val and title, so steps to
        // 9 and to 11 both end with the current layout and no rows.
        switch (newVer) {
            case 7:
            case 0:
            case 1:
                if (newVer <= 1)
                    Log.i(TAG, "Database version 1 or less is not updatable.");
                database.execSQL("CREATE TABLE IF NOT EXISTS " + "[" + TABLE_NAME
                        + "] (" + "[" + Columns.ID + "]  " + "INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                        + "[" + Columns.JSON + "] " + "TEXT" + ");");
                break;
            case 9:
                if (newVer == 9) {
                    // A plain DROP TABLE needs the table to exist; otherwise execSQL throws and
                    // the enclosing upgrade transaction rolls back.
                    database.execSQL("DROP TABLE " + TABLE_NAME + ";");
                    database.execSQL("CREATE TABLE IF NOT EXISTS " + "["
                            + TABLE_NAME + "] (" + "[" + Columns.ID + "]  "
                            + "INTEGER PRIMARY KEY NOT NULL UNIQUE," + "[" + Columns.TYPE + "] "
                            + "CHAR (10) NOT NULL ," + "[" + Columns.JSON + "] " + "TEXT" + ");");
                }
            case 11:
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                database.execSQL("CREATE TABLE IF NOT EXISTS " + "[" + TABLE_NAME
                        + "] (" + "[" + Columns.TYPE + "] " + "CHAR (10) NOT NULL UNIQUE,"
                        + "[" + Columns.JSON + "] " + "TEXT" + ");");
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
