/*
 * Defines a SQLite view named authority that joins each services row to the user row with the same
 * srv_id. It publishes the view's content URI under the provider authority that the table classes
 * also use. onCreate builds the view, and onUpgrade rebuilds it only when the target version is
 * 11.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class AuthorityView extends SQLiteTableProvider {

	private static String TAG = "AuthorityView";
	protected static final String TABLE_NAME = "authority";
	public static final String AUTHORITY = "taxi.dostavka.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	
	/**
	 * Column names as the view's select list exposes them; PROTOCOL maps to the web column.
	 */
	public interface Columns {
		String ROWID = "rowid";
		String ID = "srv_id";
		String PROTOCOL = "web";
		String FORMAT = "srv_f";
		String IP = "srv_ip";
		String DETAIL = "srv_info";
		String FNAME = "fname";
		String LNAME = "lname";
		String EMAIL = "email";
		String PHONE = "phone";
		String CODE = "code";
	}
	
	AuthorityView() {
		super(TABLE_NAME, false);
	}
	
	@Override 
	public void onCreate(final SQLiteDatabase db) {
		// Only srv_id carries the a. prefix because both joined tables have that column, so an
		// unqualified name would be ambiguous.
		db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a."
				+ "srv_id, "
				+ "web, "
				+ "srv_ip, "
				+ "srv_f, "
				+ "srv_info, "
				+ "fname, "
				+ "lname, "
				+ "email, "
				+ "phone, "
				+ "code"
				+ " FROM services as a "
				+ "INNER JOIN user as b "
				+ "ON a.srv_id = b.srv_id;");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branch is chosen by newVersion alone and oldVersion is ignored, so any target other
		// than 0, 1, 2 or 11 leaves the view unchanged.
		if (newVersion ==0||newVersion ==1) {
			Log.i(TAG, "Database version 1 or less is not updatable.");
		} else if (newVersion ==2) {
			Log.i(TAG, "Database version 2 or less is not updatable.");
		} else if (newVersion ==11) {
			// The drop comes first because CREATE VIEW IF NOT EXISTS would keep an existing view's
			// old definition.
			db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a."
			+ "srv_id, "
			+ "web, "
			+ "srv_ip, "
			+ "srv_f, "
			+ "srv_info, "
			+ "fname, "
			+ "lname, "
			+ "email, "
			+ "phone, "
			+ "code"
			+ " FROM services as a "
			+ "INNER JOIN user as b "
			+ "ON a.srv_id = b.srv_id;");
		}
	}
	
	@Override public Uri getBaseUri() { return CONTENT_URI; }
	public static String getTableName() { return TABLE_NAME; }
	
}
