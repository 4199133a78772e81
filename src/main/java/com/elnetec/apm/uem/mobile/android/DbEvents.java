/*
 * Stores each pending event as one row of the Events table, with its session, two preformatted
 * text parts and the insert time in seconds. fetchEvents returns rows ordered by Id, that is in
 * insert order, so a sender can work through them and delete each once sent. open must run before
 * any insert, query or delete, since they all use the database it opens. Old rows are dropped by
 * date, and a whole session's rows can be dropped through any one row's id.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbEvents {

	private static final String TABLE = "Events";

	/**
	 * One database file holds the events and the parameters, so both tables are created here.
	 */
	static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			// The file at version 1 is shared with DbParm; onUpgrade does nothing, so raising this
			// number leaves the tables as they are.
			super(context, "elnetec_uem.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Events (Id INTEGER PRIMARY KEY AUTOINCREMENT, Sess INTEGER,"
					+ " Obcv TEXT, Oa TEXT, Date INTEGER)");
			db.execSQL("CREATE TABLE Parm (UemActive INTEGER, SendEventTimeout INTEGER,"
					+ " SessionId INTEGER, VisitorId INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Helper mHelper;
	private SQLiteDatabase mDb;

	DbEvents(Context context) {
		mHelper = new Helper(context);
	}

	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	public long createEvents(String sObcv, String sOa, long sessionId) {
		ContentValues cv = new ContentValues();
		cv.put("Sess", sessionId);
		cv.put("Obcv", sObcv);
		cv.put("Oa", sOa);
		// Seconds, not milliseconds, to match the lDate that cleanupEventsDate compares against.
		cv.put("Date", System.currentTimeMillis() / 1000);
		// insert returns the new row's id, or -1 when the insert fails.
		return mDb.insert(TABLE, null, cv);
	}

	public Cursor fetchEvents() {
		return mDb.query(TABLE, new String[] { "Id", "Sess", "Obcv", "Oa" }, null, null, null, null,
				"Id");
	}

	public boolean deleteEvents(long id) {
		return mDb.delete(TABLE, "Id = ?", new String[] { Long.toString(id) }) > 0;
	}

	/**
	 * Deletes the rows stored before lDate (seconds) and returns how many rows are left.
	 */
	public int cleanupEventsDate(long lDate) {
		mDb.delete(TABLE, "Date < ?", new String[] { Long.toString(lDate) });
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE);
	}

	// deletes the row and every other row of its session
	public void cleanupEventsId(long id) {
		String sId = Long.toString(id);
		// The subquery finds the session of row id; with no such row it yields NULL, and Sess =
		// NULL matches no row.
		mDb.delete(TABLE, "Id = ? OR Sess = (SELECT Sess FROM Events WHERE Id = ?)",
				new String[] { sId, sId });
	}
}
