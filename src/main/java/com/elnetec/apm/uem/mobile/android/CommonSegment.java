/*
 * Holds the session-wide fields that every stored event shares and renders them in the
 * pipe-separated form that toString builds. The connection type is read from the system's
 * connectivity service only when update runs, so it stays null, and is written as "null", until
 * the first update. Location and signal strength are optional and are left out of the text until
 * they are set.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The part that every event of a session shares: "{o:c|b:<application id>|vi:<visitor id>|si:
 * <session id>|ct:<connection type>}", with "|gl:<latitude>,<longitude>" and "|ss:<signal
 * strength>,<message>" once they are set.
 */
class CommonSegment {

	private final Context mcCtx;
	private final long mVisitorId;
	private String mApplicationId;
	private long mSessionId;
	private String mConnectionType;
	private Location mLocation;
	private String mSignal;

	CommonSegment(Context context, long visitorId) {
		mcCtx = context;
		mVisitorId = visitorId;
	}

	public void update(boolean newSession) {
		ConnectivityManager cMgr = (ConnectivityManager) mcCtx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cMgr.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null and the type becomes "none";
		// otherwise it is the platform's type name for the active network.
		mConnectionType = (ni == null) ? "none" : ni.getTypeName();
	}

	public String getNetworkConnectionType() {
		return mConnectionType;
	}

	public void setApplicationId(String applicationId) {
		mApplicationId = applicationId;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public void setSessionId(long sessionId) {
		mSessionId = sessionId;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public long getVisitorId() {
		return mVisitorId;
	}

	public void setGpsLocation(Location location) {
		mLocation = location;
	}

	public Location getGpsLocation() {
		return mLocation;
	}

	public void updateNetworkSignalStrength(int strength, String message) {
		// Kept as one preformatted string, so strength -70 with message "good" is later written as
		// "|ss:-70,good".
		mSignal = strength + "," + message;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{o:c|b:").append(mApplicationId)
				.append("|vi:").append(mVisitorId)
				.append("|si:").append(mSessionId)
				.append("|ct:").append(mConnectionType);
		// Latitude 48.5 and longitude 9.25 give "|gl:48.5,9.25"; gl comes before ss when both are
		// present.
		if (mLocation != null)
			sb.append("|gl:").append(mLocation.getLatitude()).append(',')
					.append(mLocation.getLongitude());
		if (mSignal != null)
			sb.append("|ss:").append(mSignal);
		return sb.append('}').toString();
	}
}
