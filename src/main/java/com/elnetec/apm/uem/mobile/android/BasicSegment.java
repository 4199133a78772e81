package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The facts of the device and the app, sent with the first event of a session: "{o:b|vi:<visitor
 * id>|ap:<package>|av:<app version>|mf:<manufacturer>|md:<model>|os:<Android release>|ag:<agent
 * version>}".
 */
class BasicSegment {

	private final Context mcCtx;
	private final String mVisitorId;
	private String mFacts = "";

	BasicSegment(Context context, String visitorId) {
		mcCtx = context;
		mVisitorId = visitorId;
	}

	public void update() {
		String sPackage = mcCtx.getPackageName();
		String sAppVersion;
		try {
			sAppVersion = mcCtx.getPackageManager().getPackageInfo(sPackage, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			sAppVersion = "";
		}
		mFacts = "|ap:" + sPackage + "|av:" + sAppVersion + "|mf:" + Build.MANUFACTURER
				+ "|md:" + Build.MODEL + "|os:" + Build.VERSION.RELEASE
				+ "|ag:" + Version.getVersion() + "." + Version.getBuildNumber();
	}

	@Override
	public String toString() {
		return "{o:b|vi:" + mVisitorId + mFacts + "}";
	}
}
