package com.elnetec.apm.uem.mobile.android;

import java.security.KeyStore;

class Global {

	// debug logging, set by CPWR_DiagMode
	public static boolean DEBUG = false;

	// upload by POST instead of GET, set by CPWR_UseHttpPost
	public static boolean bGPOST = false;

	// connect and read timeout of each request in seconds, set by CPWR_CommTimeout
	public static int iCommTimeout = 30;

	// set by Http when a request fails with an I/O error
	public static boolean bGCommIoErr = false;

	public static boolean bGHttps = false;
	public static boolean bGHttpsAnyCert = false;
	public static KeyStore mKeyStore = null;
}
