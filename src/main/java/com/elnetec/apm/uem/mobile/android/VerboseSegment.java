/*
 * Holds the session start in milliseconds and the connection type that update sets, and writes
 * them as one segment; they are 0 and null until update runs.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;

/**
 * "{o:v|st:<session start in ms>|ct:<connection type>}"
 */
class VerboseSegment {

	private long mSessionStart;
	private String mConnectionType;

	VerboseSegment(Context context) {
	}

	public void update(long sessionStart, String connectionType) {
		mSessionStart = sessionStart;
		mConnectionType = connectionType;
	}

	@Override
	public String toString() {
		return "{o:v|st:" + mSessionStart + "|ct:" + mConnectionType + "}";
	}
}
