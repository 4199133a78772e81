/*
 * Runs Core the way an app would: it starts against a monitor path from system properties, records
 * an action holding an event and a value, waits up to 30 seconds for monitoring to turn on,
 * flushes and shuts down, printing each return code. It asserts nothing, so it passes whatever the
 * monitor answers.
 */
package com.elnetec.apm.uem.mobile.android;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MonitorServer;

/**
 * An app that uses the agent, with Robolectric as its Android host:
 * mvn test -Dtest=Example -Dmonitor=<agent path> [-Dkeystore=<PKCS12 trust store> -Dstorepass=<password>]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String agentPath = System.getProperty("monitor", "http://localhost:8080/uem");
		KeyStore trust = null;
		// A trust store is loaded only when the keystore property is set; without storepass the
		// password is empty.
		if (System.getProperty("keystore") != null)
			trust = MonitorServer.loadKeyStore(System.getProperty("keystore"),
					System.getProperty("storepass", "").toCharArray());

		int rc = Core.startup(RuntimeEnvironment.getApplication(), "example-app", agentPath, false, trust);
		System.out.println("startup: " + rc);

		Core.addEvent("checkout", 5, Core.REPORT_ACTION_BEGIN);
		Core.addEvent("cart opened", 4, 0);
		Core.addEvent("items", 6, 3);
		Core.addEvent("checkout", 5, Core.REPORT_ACTION_END);

		for (int i = 0; i < 300 && Core.getUemState() != 2; i++)
			Thread.sleep(100);
		System.out.println("monitoring state: " + Core.getUemState());
		Core.flushEvents();
		// flushEvents returns before the upload ends, so the pause gives the sender time before
		// shutdown.
		Thread.sleep(1000);

		System.out.println("session id: " + Core.getSessionId() + ", visitor id: " + Core.getVisitorId());
		System.out.println("shutdown: " + Core.shutdown(5000));
	}
}
