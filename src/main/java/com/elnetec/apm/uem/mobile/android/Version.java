/*
 * Supplies the agent version and build number, which the basic segment reports joined as
 * ag:1.0.0.1.
 */
package com.elnetec.apm.uem.mobile.android;

class Version {

	// the version of pom.xml
	private static final String VERSION = "1.0.0";
	private static final String BUILD_NUMBER = "1";

	public static String getVersion() {
		return VERSION;
	}

	public static String getBuildNumber() {
		return BUILD_NUMBER;
	}
}
