/*
 * Defines the messages table and exposes it through a content URI under the shared provider
 * authority. onCreate builds the current schema, where the composite primary key on message and
 * time keeps the same text at the same time from being stored twice. onUpgrade picks an entry
 * point by newVersion and runs drop-and-create steps that fall through until a break. The schema
 * left behind therefore depends on where that chain stops, and every step discards any stored
 * messages.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {

	private static String TAG = "MessageTable";
	private static final String TRIGGER = "prevent_duplicate_keys";
	protected static final String TABLE_NAME = "messages";
	public static final String AUTHORITY = "taxi.dostavka.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	
	/**
	 * SERVICE names the taxi column, which only the version 5 step creates; that step is replaced
	 * by a later one in the same pass.
	 */
	public interface Columns {
		String ROWID = "rowid";
		String ID = "srv_id";
		String TITLE = "title";
		String MESSAGE = "message";
		String TIME = "time";
		String TYPE = "type";
		String IMG_LNK = "ilink";
		String ORDER_ID = "ord";
		@Deprecated String SERVICE = "taxi";
	}
	
	MessagesTable() {
		super(TABLE_NAME, true);
	}
	
	/**
	 * Lists every column of the current schema and is used by BaseHelper's message queries. rowid
	 * is not included, so callers filter on it rather than read it.
	 */
	public static String[] getProjection() {
		return new String[] {
			Columns.ID,
			Columns.TITLE,
			Columns.MESSAGE,
			Columns.TIME,
			Columns.TYPE,
			Columns.ORDER_ID,
			Columns.IMG_LNK
		};
	}
	
	@Override 
	public void onCreate(final SQLiteDatabase db) {
		// The table keeps an implicit rowid, which BaseHelper uses for MAX(rowid) and in
		// getMessage. BINARY collation makes the key compare message text byte for byte, so texts
		// that differ only in letter case count as different.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
				+ "[" + Columns.ID +"]  INTEGER NOT NULL DEFAULT (0),"
				+ "[" + Columns.TITLE + "] TEXT,"
				+ "[" + Columns.MESSAGE + "] TEXT,"
				+ "[" + Columns.TIME + "] INTEGER NOT NULL,"
				+ "[" + Columns.TYPE + "] INTEGER(1), [" + Columns.IMG_LNK + "] TEXT,"
				+ "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), "
				+ "PRIMARY KEY ("
					+ "[" + Columns.MESSAGE + "] COLLATE BINARY , "
					+ "[" + Columns.TIME + "] COLLATE BINARY"
				+ "));");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each schema step falls through into the next one
		switch (newVersion) {
		// Targets 0 and 1 only log and leave the table untouched.
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;
		// This schema lasts only briefly, because control falls into case 4, which drops it and
		// recreates the table with ilink added.
		case 2:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "[title] TEXT,"
				+ "[message] TEXT,"
				+ "[time] INTEGER NOT NULL,"
				+ "[type] INTEGER(1),"
				+ "[ord] INTEGER NOT NULL"
				+ ");");
			// fall through
		case 4:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "[title] TEXT,"
				+ "[message] TEXT,"
				+ "[time] INTEGER NOT NULL,"
				+ "[type] INTEGER(1),"
				+ "[ilink] TEXT,"
				+ "[ord] INTEGER NOT NULL"
				+ ");");
			// Stopping here leaves targets 2 and 4 with the autoincrement srv_id schema, not the
			// composite-key schema used by onCreate.
			break;
		// For target 5, control continues through every later step up to the break after case 23,
		// so the table with the taxi column is dropped again in the same pass.
		case 5:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "[title] TEXT,"
				+ "[message] TEXT,"
				+ "[time] INTEGER NOT NULL,"
				+ "[type] INTEGER(1),"
				+ "[ilink] TEXT,"
				+ "[taxi] INTEGER NOT NULL,"
				+ "[ord] INTEGER NOT NULL"
				+ ");");
			// fall through
		case 11:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
			+ "[title] TEXT,"
			+ "[message] TEXT,"
			+ "[time] INTEGER NOT NULL,"
			+ "[type] INTEGER(1),"
			+ "[ilink] TEXT,"
			+ "[ord] INTEGER NOT NULL"
			+ ");");
			// fall through
		case 15:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id]  INTEGER NOT NULL,"
			+ "[title] TEXT,"
			+ "[message] TEXT,"
			+ "[time] INTEGER NOT NULL,"
			+ "[type] INTEGER(1),"
			+ "[ilink] TEXT,"
			+ "[ord] INTEGER NOT NULL"
			+ ");");
			// fall through
		case 16:
		// Targets 16 and 21 enter here and continue into the final step.
		case 21:
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
					+ "[srv_id] INTEGER NOT NULL,"
					+ "[title] TEXT,"
					+ "[message] TEXT,"
					+ "[time] INTEGER NOT NULL,"
					+ "[type] INTEGER(1),"
					+ "[ilink] TEXT,"
					+ "[ord] INTEGER NOT NULL, "
					+ "PRIMARY KEY ("
					+ "[message] COLLATE BINARY , "
					+ "[time] COLLATE BINARY"
					+ "));");
			// fall through
		case 22:
		case 23:
			// The last step, reached by targets 5 through 23 that are listed, matches the schema
			// in onCreate, so upgraded and freshly created databases agree.
			db.execSQL("DROP TABLE IF EXISTS messages;");
			db.execSQL("CREATE TABLE [messages] ("
				+ "[srv_id] INTEGER NOT NULL DEFAULT (0),"
				+ "[title] TEXT,"
				+ "[message] TEXT,"
				+ "[time] INTEGER NOT NULL,"
				+ "[type] INTEGER(1),"
				+ "[ilink] TEXT,"
				+ "[ord] INTEGER NOT NULL DEFAULT (0), "
				+ "PRIMARY KEY ("
					+ "[message] COLLATE BINARY , "
					+ "[time] COLLATE BINARY"
				+ "));");
			break;
		// Unlisted targets, such as 3 or 24, leave the table unchanged.
		default:
			break;
		}
	}
	
	@Override public Uri getBaseUri() { return CONTENT_URI; }
	public static String getTableName() { return TABLE_NAME; }
	
}
