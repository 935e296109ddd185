/*
 * Opens the shared database file through SQLiteOpenHelper and sends each table operation to the
 * SQLiteTableProvider registered under that table name in SCHEMA. onCreate and onUpgrade call the
 * five providers in one fixed order inside a single transaction, so the schema is built or
 * migrated as a whole. The query and write methods look the provider up by name and reject unknown
 * names with SQLiteException. Writes also reject providers whose isTable flag is false. The method
 * then hands the readable or writable database to the provider, which runs the SQL.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Older helper for the same "taxiadmin.db" file that SQLiteContentProvider opens. It has its own
 * version constant, and like it walks each table through every version in between.
 */
@Deprecated
public class SQLiteBase extends SQLiteOpenHelper {
    private static final String TAG = "SQLiteBase";

    /**
     * SQLiteContentProvider uses the same file name. If that class has already raised the file to
     * its version 23, opening it here with version 17 goes through SQLiteOpenHelper's onDowngrade,
     * which this class does not override.
     */
    private static final String DATABASE_NAME = "taxiadmin.db";
    private static final int DATABASE_VERSION = 17;
    /**
     * Keyed by table name, and the keys match the names that onCreate, onUpgrade and the query and
     * write methods pass. ConcurrentHashMap holds no null values, so a present key always maps to
     * a provider.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();

    static {
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put("messages", new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put("companies", new CompanyTable());
    }

    /**
     * Package-private. SQLiteOpenHelper opens the database itself lazily on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    SQLiteBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        // Creates every table in one transaction. If any provider throws, endTransaction runs
        // without setTransactionSuccessful, and all tables created so far are rolled back.
        database.beginTransaction();
        try{
            doTableCreate(ServicesTable.getTableName(), database);
            doTableCreate(UserTable.getTableName(), database);
            doTableCreate("messages", database);
            doTableCreate(SettingsTable.getTableName(), database);
            doTableCreate("companies", database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Each provider is called once per version step from oldVer to newVer. Any throw rolls back
     * every table's changes.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVer, int newVer) {
        Log.i("TEST", "onUpgrade: ver:" + oldVer + " to: " + newVer);
        database.beginTransaction();
        try{
            // Tables are migrated one after another, and each runs through all its version steps
            // before the next starts. For 15→17, services gets (15,16) and (16,17), then user gets
            // the same two calls, and so on.
            doTableUpgrade(ServicesTable.getTableName(), database, oldVer, newVer);
            doTableUpgrade(UserTable.getTableName(), database, oldVer, newVer);
            doTableUpgrade("messages", database, oldVer, newVer);
            doTableUpgrade(SettingsTable.getTableName(), database, oldVer, newVer);
            doTableUpgrade("companies", database, oldVer, newVer);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void doTableCreate(String tableName, SQLiteDatabase database) {
        // A name absent from SCHEMA is skipped without error.
        if (SCHEMA.containsKey(tableName)) {
            SQLiteTableProvider provider = SCHEMA.get(tableName);
            if (provider != null)
                provider.onCreate(database);
        }
    }

    /**
     * When oldVer is not below newVer, the loop body never runs and the table is left unchanged.
     */
    private void doTableUpgrade(String tableName, SQLiteDatabase database, int oldVer, int newVer) {
        if (SCHEMA.containsKey(tableName)) {
            SQLiteTableProvider provider = SCHEMA.get(tableName);
            if (provider != null)
                for (int i = oldVer + 1; i <= newVer; i++)
                    provider.onUpgrade(database, i - 1, i);
        }
    }

    /**
     * Unlike the write methods, query does not check isTable, so reads work for every registered
     * provider.
     */
    public Cursor query(String tableName, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        Cursor cursor;
        if (provider != null)
            cursor = provider.query(getReadableDatabase(), projection, selection,
                    selectionArgs, sortOrder);
        else
            throw new SQLiteException("No such table " + tableName);
        return cursor;
    }

    public int bulkInsert(String tableName, ContentValues[] valuesArray) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        if (provider == null)
            throw new SQLiteException("No such table " + tableName);
        if (!provider.isTable())
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + tableName);
        // Stays 0 if the provider throws java.sql.SQLException. The exception is only logged, so
        // the caller sees a zero count rather than an error.
        int i = 0;
        try {
            i = provider.bulkInsert(getWritableDatabase(), valuesArray);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return i;
    }

    public long insert(String tableName, ContentValues values) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        if (provider == null)
            throw new SQLiteException("No such table " + tableName);
        if (!provider.isTable())
            throw new SQLiteException("The action 'insert' is unacceptable on " + tableName);
        // -1 is also what SQLiteDatabase insert methods return on failure, so a logged exception
        // and a rejected row look the same to the caller.
        long l = -1;
        try {
            l = provider.insert(getWritableDatabase(), values);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return l;
    }

    public long replace(String tableName, ContentValues values) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        if (provider == null)
            throw new SQLiteException("No such table " + tableName);
        if (!provider.isTable())
            throw new SQLiteException("The action 'replace' is unacceptable on " + tableName);
        // Starts at 0, not -1 as in insert, so a logged exception here returns 0.
        long l = 0;
        try {
            l = provider.replace(getWritableDatabase(), values);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return l;
    }

    public int delete(String tableName, String selection, String[] selectionArgs) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        int i;
        if (provider == null)
            throw new SQLiteException("No such table " + tableName);
        if (!provider.isTable())
            throw new SQLiteException("The action 'delete' is unacceptable on " + tableName);
        // delete and update catch nothing, so any exception from the provider reaches the caller.
        i = provider.delete(getWritableDatabase(), selection, selectionArgs);
        return i;
    }

    public int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteTableProvider provider = SCHEMA.get(tableName);
        int i;
        if (provider == null)
            throw new SQLiteException("No such table " + tableName);
        if (!provider.isTable()) {
            throw new SQLiteException("The action 'update' is unacceptable on " + tableName);
        }
        i = provider.update(getWritableDatabase(), values, selection, selectionArgs);
        return i;
    }

    public long getDatabaseSize(Context context) {
        // File.length gives the size in bytes of the main database file, or 0 if the file does not
        // exist yet.
        return context.getDatabasePath(DATABASE_NAME).length();
    }

    /**
     * Returns this helper's version 17, not the 23 that SQLiteContentProvider uses.
     */
    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
