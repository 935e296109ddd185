/*
 * Defines the companies table, which holds one JSON text in setting per srv_id. It exposes the
 * table through a content URI under the shared provider authority. onCreate and the upgrades to
 * versions 13 and 21 all run the same CREATE TABLE IF NOT EXISTS, so an existing table and its
 * rows are kept.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class CompanyTable extends SQLiteTableProvider {

	private static String TAG = "CompaniesTable";
	protected static final String TABLE_NAME = "companies";
	public static final String AUTHORITY = "taxi.dostavka.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	private static final String TRIGGER = "prevent_duplicate_keys";
	
	public interface Columns {
		String ROWID = "rowid";
		String ID = "srv_id";
		String JSON = "setting";
	}
	
	CompanyTable() {
		super(TABLE_NAME, true);
	}
	
	/**
	 * Columns read back by BaseHelper.getCompanies when it builds TaxiService objects.
	 */
	public static String[] getProjection() {
		return new String[] {
			Columns.ID,
			Columns.JSON
		};
	}
	
	@Override 
	public void onCreate(final SQLiteDatabase db) {
		// Because srv_id is the primary key, a second row with an existing srv_id violates the key
		// instead of adding a duplicate.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
				+ "[" + Columns.ID +"] INTEGER NOT NULL PRIMARY KEY,"
				+ "[" + Columns.JSON +"] TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// Targets other than 0, 1, 2, 13 and 21 do nothing, and oldVersion is not consulted.
		if (newVersion ==0||newVersion ==1) {
			Log.i(TAG, "Database version 1 or less is not updatable.");
		} else if (newVersion ==2) {
			Log.i(TAG, "Database version 2 or less is not updatable.");
		} else if (newVersion ==13) {
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
					+ "[" + Columns.ID +"] INTEGER NOT NULL PRIMARY KEY,"
					+ "[" + Columns.JSON +"] TEXT"
					+ ");");
		} else if (newVersion ==21) {
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
					+ "[" + Columns.ID +"] INTEGER NOT NULL PRIMARY KEY,"
					+ "[" + Columns.JSON +"] TEXT"
					+ ");");
		}
	}
	
	@Override public Uri getBaseUri() { return CONTENT_URI; }
	public static String getTableName() { return TABLE_NAME; }
	
}
