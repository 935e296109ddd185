/*
 * Defines the user table of name, contact, code, picture and token columns. At target version 20
 * it migrates the table by copying the rows through a temporary table. Both database helpers
 * create it through onCreate and call onUpgrade once per version step.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {
    /**
     * Also the path segment of CONTENT_URI and the key under which both helpers register this
     * table in SCHEMA.
     */
    protected static final String TABLE_NAME = "user";
    private static final String TRIGGER = "prevent_duplicate_keys";
    private static String TAG = "UserTable";
    public static final String AUTHORITY = SQLiteContentProvider.AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY,
            TABLE_NAME));
    UserTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String FNAME = "fname";
        String LNAME = "lname";
        String MNAME = "mname";
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
        String PICTURE = "ava";
        String TOKEN = "token";
    }

    /**
     * Seven columns, leaving out srv_id and ava, so callers using this projection never read the
     * picture blob.
     */
    public static String[] getProjection() {
        return new String[] {
            Columns.PHONE,
            Columns.CODE,
            Columns.TOKEN,
            Columns.FNAME,
            Columns.LNAME,
            Columns.MNAME,
            Columns.EMAIL,
        };
    }

    public void onCreate(SQLiteDatabase database) {
        // Besides srv_id, phone is the only NOT NULL column, so an insert without phone fails.
        // srv_id is INTEGER PRIMARY KEY and therefore the SQLite rowid, which is what row URIs
        // select.
        database
            .execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" + "["
                    + Columns.ID + "] " + "INTEGER NOT NULL PRIMARY KEY UNIQUE," + "["
                    + Columns.FNAME + "] " + "TEXT," + "[" + Columns.LNAME + "] " + "TEXT," + "["
                    + Columns.MNAME + "] " + "TEXT," + "[" + Columns.EMAIL + "] " + "TEXT," + "["
                    + Columns.PHONE + "] " + "TEXT NOT NULL," + "["
                    + Columns.CODE + "] " + "CHAR(8)," +
                    "[" + Columns.PICTURE + "] " + "BLOB," +
                    "[" + Columns.TOKEN + "] " + "TEXT);");
    }

    /**
     * Only target version 20 changes the schema: the table is copied aside, dropped, recreated and
     * refilled. Under the per-version loop, this runs for any upgrade that starts below 20 and
     * reaches it.
     */
    public void onUpgrade(SQLiteDatabase database, int from, int to) {
        switch (to) {
            case 20:
                // CREATE TABLE AS copies the rows and column names but none of the constraints.
                // Without IF NOT EXISTS, it fails if user_temp_table already exists.
                database.execSQL("CREATE TABLE " + TABLE_NAME + "_temp_table AS SELECT * FROM " + TABLE_NAME + ";");
                // The drop has to come first, because CREATE TABLE IF NOT EXISTS would otherwise
                // keep the old definition.
                database.execSQL("DROP TABLE " + TABLE_NAME + ";");
                database
                    .execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" + "["
                            + Columns.ID + "] " + "INTEGER NOT NULL PRIMARY KEY UNIQUE," + "["
                            + Columns.FNAME + "] " + "TEXT," + "[" + Columns.LNAME + "] " + "TEXT," + "["
                            + Columns.MNAME + "] " + "TEXT," + "[" + Columns.EMAIL + "] " + "TEXT," + "["
                            + Columns.PHONE + "] " + "TEXT NOT NULL," + "["
                            + Columns.CODE + "] " + "CHAR(8)," +
                            "[" + Columns.PICTURE + "] " + "BLOB," +
                            "[" + Columns.TOKEN + "] " + "TEXT);");
                // Every column is copied back. A source row with a NULL phone breaks the NOT NULL
                // rule and makes this statement fail.
                database.execSQL("INSERT INTO " + TABLE_NAME + " (" + Columns.ID + ", "
                        + Columns.FNAME + ", " + Columns.LNAME + ", " + Columns.MNAME + ", " + Columns.EMAIL + ", "
                        + Columns.PHONE + ", " + Columns.CODE + ", " + Columns.PICTURE + ", " + Columns.TOKEN + ")"
                        + " SELECT " + Columns.ID + ", "
                        + Columns.FNAME + ", " + Columns.LNAME + ", " + Columns.MNAME + ", " + Columns.EMAIL + ", "
                        + Columns.PHONE + ", "
                        + Columns.CODE + ", " + Columns.PICTURE + ", " + Columns.TOKEN + " FROM " + TABLE_NAME + "_temp_table;");
                // The temporary copy is removed only after the insert has succeeded. A failure
                // earlier rolls back the whole upgrade transaction, including this copy.
                database.execSQL("DROP TABLE " + TABLE_NAME + "_temp_table;");
                break;
            // Targets 0 to 2 only log, with a separate message for target 2.
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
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
