/*
 * Serves the shared database to ContentResolver clients. uriMatcher matches each request URI to a
 * table code, getTableName turns the code into a table name, and that name finds the
 * SQLiteTableProvider in SCHEMA that runs the SQL. Reads and writes go through the static mHelper,
 * which onCreate sets; it opens the file at version 23 and creates or steps every table through
 * the same per-version walk. Write methods reject providers whose isTable is false. After a change
 * they call notifyChange, so cursors that query registered with setNotificationUri can reload.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes each registered table under AUTHORITY, one path per table. If the path has a second
 * segment made only of digits, that segment selects a row by rowid.
 */
public class SQLiteContentProvider extends ContentProvider {
    public static final String AUTHORITY = "taxi.dostavka.provider";
    /**
     * Column used when a URI carries a row number. SQLite gives every ordinary table this implicit
     * rowid.
     */
    static final String GLOB_TABLES_ROWID = "rowid";
    static final String GLOB_TABLES_ID = "_id";
    private static final String TAG = "SQLiteContentProvider";
    private static final String DATABASE_NAME = "taxiadmin.db";
    /**
     * Higher than SQLiteBase's 17 for the same file. Raising it makes
     * SQLiteOpenHelperImpl.onUpgrade walk every table from the stored version up to this one.
     */
    private static final int DATABASE_VERSION = 23;

    /**
     * Match codes returned by uriMatcher; getTableName and getType switch on them.
     */
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;

    private static final int AUTH = 100;

    /**
     * Keys must equal the strings getTableName returns, or every request for that table fails with
     * "No such table".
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
     * Each type is a vnd.android.cursor.dir type. getType returns it for both the table URI and a
     * /# row URI, because both forms share one match code.
     */
    public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);

    private static final UriMatcher uriMatcher;
    /**
     * Static, so every instance of the provider in the process shares it, and each onCreate
     * replaces it with a new helper.
     */
    private static SQLiteOpenHelper mHelper;

    private Context mContext;

    static {
        // NO_MATCH is the code match returns for a URI that fits no pattern. getTableName and
        // getType then reject that URI.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, "companies", COMPANIES);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
        uriMatcher.addURI(AUTHORITY, "messages/#", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
        uriMatcher.addURI(AUTHORITY, "companies/#", COMPANIES);
    }

    /**
     * Maps a matched URI to its SCHEMA key. NO_MATCH and any unlisted code fall through to the
     * SQLiteException.
     */
    private static String getTableName(Uri uri) {
        final int code = uriMatcher.match(uri);
        switch (code) {
            case SERVICES:
                return ServicesTable.getTableName();
            case USER:
                return UserTable.getTableName();
            case MESSAGES:
                return "messages";
            case SETTINGS:
                return SettingsTable.getTableName();
            case COMPANIES:
                return "companies";
        }
        throw new SQLiteException("Unknown URI " + uri + " with match " + code);
    }

    /**
     * True only for exactly two segments whose second is digits only. "user/12" gives true; "user"
     * and "user/12/x" give false.
     */
    private static boolean hasID(Uri uri) {
        return uri.getPathSegments() != null && uri.getPathSegments().size() == 2
                && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }

    /**
     * Throws IllegalStateException for an unknown URI, whereas the data methods throw
     * SQLiteException through getTableName.
     */
    @Override
    public String getType(Uri uri) {
        final int code = uriMatcher.match(uri);
        switch (code) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + code);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. SQLiteOpenHelper opens, creates or upgrades the file on the
        // first getReadableDatabase or getWritableDatabase call, so schema errors surface in the
        // first query or write. Any exception here is rethrown as SQLiteException carrying only
        // its message.
        try {
            mContext = getContext();
            mHelper = new SQLiteOpenHelperImpl(getContext());
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null)
            throw new SQLiteException("No such table " + table);
        // A row URI replaces the caller's selection and arguments instead of combining with them.
        // .../user/7 queries with rowid=? and {"7"}, whatever selection was passed.
        if (hasID(uri)) {
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // There is no isTable check here, so queries work on every registered provider.
        Cursor cursor = provider.query(mHelper.getReadableDatabase(), projection, selection,
                selectionArgs, sortOrder);
        // Registers the request URI, so a later notifyChange on it tells the cursor's observers
        // that the data changed.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        int count = 0;
        if (provider == null)
            throw new SQLiteException("No such table " + table);
        if (!provider.isTable())
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
        try {
            // Notifies the table's base URI, not the request URI, and only when at least one row
            // was inserted. If the provider throws java.sql.SQLException, the error is only logged
            // and the method returns 0.
            count = provider.bulkInsert(mHelper.getWritableDatabase(), values);
            if (count > 0)
                mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null)
            throw new SQLiteException("No such table " + table);
        if (!provider.isTable())
            throw new SQLiteException("The action 'insert' is unacceptable on " + table);
        // The new row id from the provider is discarded, and the method returns the request URI
        // unchanged.
        try {
            provider.insert(mHelper.getWritableDatabase(), values);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        } finally {
            // Sits in finally, so observers are notified even when the insert failed and was only
            // logged.
            mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int res = 0;
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null)
            throw new SQLiteException("No such table " + table);
        if (!provider.isTable())
            throw new SQLiteException("The action 'delete' is unacceptable on " + table);
        // Same rowid override as in query: the number in the URI replaces any selection the caller
        // passed.
        if (hasID(uri)) {
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // Exceptions from delete are not caught and reach the caller. Notification goes to the
        // request URI, and only when rows were removed.
        res = provider.delete(mHelper.getWritableDatabase(), selection, selectionArgs);
        if (res > 0)
            mContext.getContentResolver().notifyChange(uri, null);
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int res = 0;
        final String table = getTableName(uri);
        final SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null)
            throw new SQLiteException("No such table " + table);
        if (!provider.isTable())
            throw new SQLiteException("The action 'update' is unacceptable on " + table);
        if (hasID(uri)) {
            selection = GLOB_TABLES_ROWID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // As in delete, exceptions propagate, and the request URI is notified only when at least
        // one row changed.
        res = provider.update(mHelper.getWritableDatabase(), values, selection, selectionArgs);
        if (res > 0)
            mContext.getContentResolver().notifyChange(uri, null);
        return res;
    }

    /**
     * A static nested helper, so it keeps no reference to the provider instance and reads the
     * outer static SCHEMA and version constants.
     */
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {

        SQLiteOpenHelperImpl(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase database) {
            // Creates all five tables in a fixed order within one transaction. A throw from any
            // provider rolls back every table.
            database.beginTransaction();
            try {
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

        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            Log.i("TEST", "onUpgrade: ver:" + oldVer + " to: " + newVer);
            // Each table finishes its whole version walk before the next begins. For 20→23,
            // services gets three calls, then user gets three, and so on; any throw rolls back all
            // of them.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldVer, newVer);
                doTableUpgrade(UserTable.getTableName(), db, oldVer, newVer);
                doTableUpgrade("messages", db, oldVer, newVer);
                doTableUpgrade(SettingsTable.getTableName(), db, oldVer, newVer);
                doTableUpgrade("companies", db, oldVer, newVer);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        private void doTableCreate(String tableName, SQLiteDatabase db) {
            // A name that is not in SCHEMA is skipped silently.
            if (SCHEMA.containsKey(tableName)) {
                SQLiteTableProvider provider = SCHEMA.get(tableName);
                if (provider != null)
                    provider.onCreate(db);
            }
        }

        /**
         * When oldVer is not below newVer, the loop body never runs.
         */
        private void doTableUpgrade(String tableName, SQLiteDatabase db, int oldVer, int newVer) {
            if (SCHEMA.containsKey(tableName)) {
                SQLiteTableProvider provider = SCHEMA.get(tableName);
                if (provider != null) {
                    // Apply the table's upgrade step for every version after the current one up to
                    // the target one
                    for (int i = oldVer + 1; i <= newVer; i++) {
                        // One version a step. For 20→23 the calls are (20,21), (21,22), (22,23).
                        provider.onUpgrade(db, i - 1, i);
                    }
                }
            }
        }

    }
}
