/*
 * Keeps the agent's settings and counters in the Parm table, sharing the Events database file
 * through DbEvents.Helper. open must be called before any other method. createParm stores the row
 * that the updates then change; while the table is empty the updates change nothing and the
 * fetches return null, or 0 for the visitor id.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The agent's parameters, one row in the table Parm.
 */
class DbParm {

	private static final String TABLE = "Parm";

	private final DbEvents.Helper mHelper;
	private SQLiteDatabase mDb;

	DbParm(Context context) {
		mHelper = new DbEvents.Helper(context);
	}

	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	public void createParm(boolean uemActive, long sendEventTimeout) {
		ContentValues cv = new ContentValues();
		cv.put("UemActive", uemActive ? 1 : 0);
		cv.put("SendEventTimeout", sendEventTimeout);
		cv.put("SessionId", 0);
		cv.put("VisitorId", 0);
		// Each call adds a row; update writes every row, while fetchLong reads only the first row
		// the query returns.
		mDb.insert(TABLE, null, cv);
	}

	// null while there is no row or no value
	private Long fetchLong(String column) {
		Cursor c = mDb.query(TABLE, new String[] { column }, null, null, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0))
				return null;
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private void update(String column, long value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// No where clause, so every row of Parm gets the value.
		mDb.update(TABLE, cv, null, null);
	}

	/**
	 * Returns the state that updateParmUemActive stored, or null while there is no row.
	 */
	public Boolean fetchParmUemActive() {
		Long lX = fetchLong("UemActive");
		return lX == null ? null : lX != 0;
	}

	public void updateParmUemActive(boolean uemActive) {
		update("UemActive", uemActive ? 1 : 0);
	}

	public Long fetchParmSendEventTimeout() {
		return fetchLong("SendEventTimeout");
	}

	public void updateParmSendEventTimeout(long sendEventTimeout) {
		update("SendEventTimeout", sendEventTimeout);
	}

	public long incrParmSessionId() {
		// Counts up inside the database, so with the row created holding 0 the first call returns
		// 1 and the next 2; it needs the row that createParm stores.
		mDb.execSQL("UPDATE Parm SET SessionId = SessionId + 1");
		return fetchLong("SessionId");
	}

	public long fetchParmVisitorId() {
		Long lX = fetchLong("VisitorId");
		return lX == null ? 0 : lX;
	}

	public void updateParmVisitorId(long visitorId) {
		update("VisitorId", visitorId);
	}
}
