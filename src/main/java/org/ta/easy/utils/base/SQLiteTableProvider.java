/*
 * Base for one table. A subclass supplies the name, whether writes are allowed, the create and
 * per-version upgrade SQL, and the base URI. This class runs query, insert, replace, delete and
 * update against that name on whatever database the caller passes in.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.sql.SQLException;

abstract class SQLiteTableProvider implements BaseColumns {
    final static String GLOB_TABLES_ROWID = "rowid";
    final static String GLOB_TABLES_ID = "_id";
    private final String TAG = "SQLiteTableProvider";
    private final String mName;
    /**
     * SQLiteContentProvider and SQLiteBase read this through isTable. When it is false, both
     * refuse every write but still allow query.
     */
    private final boolean mIsTable;

    SQLiteTableProvider(String name, boolean table) {

        mName = name;
        mIsTable = table;
    }

    boolean isTable() {
        return mIsTable;
    }

    public String getName() {
        return mName;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int previousVersion, int version);

    public abstract Uri getBaseUri();


    Cursor query(SQLiteDatabase database, String[] projection,
                 String selection, String[] selectionArgs, String sortOrder) {
        return database.query(mName, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    long insert(SQLiteDatabase database, ContentValues values)
            throws SQLException {
        // With CONFLICT_REPLACE, SQLite deletes any existing row that clashes on a PRIMARY KEY or
        // UNIQUE column before inserting. The call returns the new rowid, or -1 on error.
        return database.insertWithOnConflict(mName, GLOB_TABLES_ID, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    long replace(SQLiteDatabase database, ContentValues values)
            throws SQLException {
        return database.replace(mName, GLOB_TABLES_ID, values);
    }

    int bulkInsert(SQLiteDatabase database, ContentValues[] valuesArray)
            throws SQLException {
        // Counts only rows whose insert returned a rowid above 0, so three values with one failing
        // give 2. No transaction is opened here, so each insert commits on its own.
        int i = 0;
        for (ContentValues v : valuesArray)
            if (insert(database, v) > 0L)
                ++i;
        return i;
    }


    public int delete(SQLiteDatabase database, String selection, String[] selectionArgs) {
        return database.delete(mName, selection, selectionArgs);
    }

    public int update(SQLiteDatabase database, ContentValues values, String selection,
                      String[] selectionArgs) {
        return database.update(mName, values, selection, selectionArgs);
    }

}
