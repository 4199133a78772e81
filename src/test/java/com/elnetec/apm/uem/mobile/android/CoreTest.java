/*
 * Integration tests of Core under Robolectric against a local MonitorServer, which records each
 * request it gets as text such as "GET {o:c|b:shop}". Uploads and replies happen on Core's own
 * threads, so each test polls for a state, a stored row count or a log line instead of checking at
 * once. setUp resets Core's static fields through reflection and tearDown shuts Core down and
 * restores Global's flags, so no test depends on another's order. State 2 goes with monitoring on
 * and 1 with it off, as the start-up tests show.
 */
package com.elnetec.apm.uem.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private static final String APP = "shop";

	private Context ctx;
	private MonitorServer monitor;
	private String path;
	private boolean started;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Core keeps its retry setting, callout table and last failed upload id for the process;
		// each test begins as a new process would.
		pref("CPWR_CommMaxRetries", "3");
		Field table = Core.class.getDeclaredField("mCalloutTable");
		table.setAccessible(true);
		table.set(null, new CalloutTable(54));
		Field lastId = Core.class.getDeclaredField("mlLastId");
		lastId.setAccessible(true);
		lastId.set(null, Long.valueOf(-1));
		// path is built from the port the MonitorServer reports, so no fixed port is needed.
		monitor = new MonitorServer(0, 600, null, null, APP);
		path = "http://localhost:" + monitor.port() + "/uem";
	}

	@After
	public void tearDown() {
		// Only tests that left Core running shut it down here; tests that shut down themselves
		// clear started first, so shutdown is not called twice.
		if (started)
			Core.shutdown(2000);
		monitor.stop();
		Global.DEBUG = false;
		Global.bGPOST = false;
		// These static fields are set from preferences during startup, so they are put back to
		// their defaults for the next test.
		Global.iCommTimeout = 30;
	}

	private void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
	}

	private void start(String appId, String agentPath, boolean anyCert, KeyStore keyStore, int state)
			throws Exception {
		// startup returns 0 at once while the status request runs on Core's threads, so the
		// expected state is awaited afterwards.
		assertEquals(0, Core.startup(ctx, appId, agentPath, anyCert, keyStore));
		started = true;
		waitFor(() -> Core.getUemState() == state);
	}

	private void start() throws Exception {
		start(APP, path, false, null, 2);
	}

	private void stop() {
		started = false;
		assertEquals(0, Core.shutdown(5000));
	}

	/**
	 * Polls every 20 ms up to 750 times, about 15 seconds, then asserts once more so a condition
	 * never met fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A stop and restart of the timer loop makes Core act on its pending work at once, which is
	 * how the tests force a send or a repeated status request.
	 */
	private static void tick() {
		Core.stopTimerLoop();
		Core.startTimerLoop();
	}

	private List<String> uploads() {
		List<String> list = new ArrayList<String>();
		// requests is filled on MonitorServer's threads, so it is read under its lock.
		synchronized (monitor.requests) {
			for (String r : monitor.requests)
				if (r.contains("{o:a|"))
					list.add(r);
		}
		return list;
	}

	private String uploadWith(String part) {
		for (String r : uploads())
			if (r.contains(part))
				return r;
		return null;
	}

	private int storedRows() {
		DbEvents db = new DbEvents(ctx);
		db.open();
		Cursor c = db.fetchEvents();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private Long storedSendEventTimeout() {
		DbParm prm = new DbParm(ctx);
		prm.open();
		Long ticks = prm.fetchParmSendEventTimeout();
		prm.close();
		return ticks;
	}

	/**
	 * Counts log lines of Core's tag whose message starts with regex; "(?s)" lets ".*" run across
	 * line breaks such as those of a logged stack trace, and the codes at the start, such as
	 * "H01", are matched as message prefixes.
	 */
	private static int logged(String regex) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GmARum"))
			if (item.msg.matches("(?s)" + regex + ".*"))
				n++;
		return n;
	}

	@Test
	public void startupRejectsEmptyIdOrPath() {
		// An empty application id or a null agent path returns -5.
		assertEquals(-5, Core.startup(ctx, "", path, false, null));
		assertEquals(-5, Core.startup(ctx, APP, null, false, null));
	}

	@Test
	public void startupAsksMonitorAndTurnsMonitoringOn() throws Exception {
		start();
		assertEquals(2, Core.getUemState());
		assertTrue(Core.isUemActive());
		// The first status request is a GET of a common segment holding only the application id.
		assertTrue(monitor.requests.contains("GET {o:c|b:" + APP + "}"));
	}

	@Test
	public void monitoringOffForApplicationNotMonitored() throws Exception {
		// MonitorServer answers for APP only, so another application id ends with monitoring off,
		// state 1.
		start("other", path, false, null, 1);
	}

	@Test
	public void failedStatusRequestAskedAgainThenMonitoringOff() throws Exception {
		int port;
		// Opening and closing a socket yields a free port that then refuses connections.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		pref("CPWR_DiagMode", "1");
		// With two tries allowed, the first failure (log AB1) leaves state 3, and the second,
		// forced by tick, switches monitoring off.
		pref("CPWR_CommMaxRetries", "2");
		assertEquals(0, Core.startup(ctx, APP, "http://localhost:" + port + "/uem", false, null));
		started = true;
		waitFor(() -> logged("AB1") == 1);
		assertEquals(3, Core.getUemState());
		tick();
		waitFor(() -> logged("AB1") == 2);
		assertEquals(1, Core.getUemState());
	}

	@Test
	public void statusReplyRules() throws Exception {
		start();
		// The timer is stopped so that only the replies fed in by hand below change the state.
		Core.stopTimerLoop();
		// Replies go straight to parseResults with id -1; a first field of 2 or a second field of
		// 7 leaves isUemActive as it was and the state at 3, and an unsuccessful reply turns
		// monitoring off even with valid fields.
		Core.parseResults("dynaTrace.c4(2,1,600)", -1, true);
		Core.parseResults("dynaTrace.c4(1,7,600)", -1, true);
		assertTrue(Core.isUemActive());
		assertEquals(3, Core.getUemState());
		Core.parseResults("dynaTrace.c4(1,1,600)", -1, false);
		assertFalse(Core.isUemActive());

		// A successful reply with 1,1 turns monitoring on and its last field of 25 leaves 3 stored
		// as the send timeout; the later reply with 1,0,0 turns it off without changing that
		// stored value.
		Core.parseResults("dynaTrace.c4(1,1,25)", -1, true);
		assertTrue(Core.isUemActive());
		Core.parseResults("dynaTrace.c4(1,0,0)", -1, true);
		assertFalse(Core.isUemActive());
		assertEquals(Long.valueOf(3), storedSendEventTimeout());
	}

	@Test
	public void stateAndTimeoutKeptAcrossStarts() throws Exception {
		monitor.stop();
		monitor = new MonitorServer(0, 25, null, null, APP);
		start(APP, "http://localhost:" + monitor.port() + "/uem", false, null, 2);
		stop();
		monitor.stop();
		// The agent path now points at the MonitorServer stopped above, so no reply arrives and
		// the active state and timeout of 3 can only come from what the first start stored.
		assertEquals(0, Core.startup(ctx, APP, path, false, null));
		started = true;
		assertTrue(Core.isUemActive());
		assertEquals(Long.valueOf(3), storedSendEventTimeout());
	}

	@Test
	public void eventActionAndValueReachMonitor() throws Exception {
		start();
		// The parent tag id is 0 while no action is open; after the begin it is the new action's
		// tag, which later events carry as their parent.
		assertEquals(0, Core.getParentTagId());
		Core.addEvent("pay", 5, Core.REPORT_ACTION_BEGIN);
		long tag = Core.getParentTagId();
		assertTrue(tag > 0);
		// Kind 4 adds a named event and kind 6 a value whose number is the third argument, as the
		// uploads checked below show.
		Core.addEvent("card read", 4, 0);
		Core.addEvent("amount", 6, 42);
		// Ending an action that is not open returns -5 and leaves the open one in place.
		assertEquals(-5, Core.addEvent("other", 5, Core.REPORT_ACTION_END));
		assertEquals(0, Core.addEvent("pay", 5, Core.REPORT_ACTION_END));
		assertEquals(0, Core.getParentTagId());
		Core.flushEvents();
		// Rows are deleted once sent, so zero stored rows marks the upload as done.
		waitFor(() -> storedRows() == 0);

		String first = uploadWith("n:card read");
		assertTrue(first.contains("{o:c|b:" + APP + "|"));
		// The upload holding the first event also carries the device segment and the verbose
		// segment.
		assertTrue(first.contains("{o:b|"));
		assertTrue(first.contains("{o:v|"));
		assertTrue(first.contains("{o:a|k:e|n:card read|p:" + tag + "|"));
		assertTrue(uploadWith("n:amount").contains("{o:a|k:v|n:amount|p:" + tag + "|"));
		assertTrue(uploadWith("n:amount").contains("|v:42}"));
		// The action is written with its own tag and parent 0, since no action was open when it
		// began.
		assertTrue(uploadWith("n:pay").contains("{o:a|k:a|n:pay|t:" + tag + "|p:0|"));
	}

	@Test
	public void locationAndSignalCarriedByLaterEvents() throws Exception {
		start();
		Core.addEvent("before", 4, 0);
		Location loc = new Location("gps");
		loc.setLatitude(48.5);
		loc.setLongitude(9.25);
		Core.setGpsLocation(loc);
		Core.updateNetworkSignalStrength(-70, "good");
		assertEquals(loc, Core.getGpsLocation());
		Core.addEvent("after", 4, 0);
		Core.flushEvents();
		waitFor(() -> uploadWith("n:after") != null);
		// Each event keeps the common segment as it was when the event was added, so only the
		// later one carries location and signal.
		assertFalse(uploadWith("n:before").contains("|gl:"));
		assertTrue(uploadWith("n:after").contains("|gl:48.5,9.25|ss:-70,good}"));
	}

	@Test
	public void uploadByGetBundlesRowsUpToSizeLimit() throws Exception {
		start();
		Core.stopTimerLoop();
		// 96 'x' characters plus a two-digit number give 98-character names, too large for all
		// twelve rows to fit in one GET.
		String name = new String(new char[96]).replace('\0', 'x');
		for (int i = 10; i < 22; i++)
			Core.addEvent(name + i, 4, 0);
		tick();
		waitFor(() -> storedRows() == 0);
		for (int i = 10; i < 22; i++)
			assertTrue(uploadWith(name + i) != null);
		boolean bundled = false;
		for (String r : uploads()) {
			assertTrue(r.startsWith("GET "));
			bundled |= r.indexOf("{o:a|") != r.lastIndexOf("{o:a|");
			// Each GET without the device segment stays within 1650 characters once URL-encoded.
			if (!r.contains("{o:b|"))
				assertTrue(URLEncoder.encode(r.substring(4)).length() <= 1650);
		}
		// At least one request bundles several rows and there are more than two uploads, so rows
		// are both combined and split by size.
		assertTrue(bundled);
		assertTrue(uploads().size() > 2);
	}

	@Test
	public void uploadByPost() throws Exception {
		// CPWR_UseHttpPost is stored as a boolean, unlike the string preferences that pref writes.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CPWR_UseHttpPost", true).commit();
		start();
		Core.addEvent("posted", 4, 0);
		tick();
		waitFor(() -> storedRows() == 0);
		assertTrue(uploadWith("n:posted").startsWith("POST {o:c|b:" + APP));
	}

	@Test
	public void failingUploadRetriedThenSessionDropped() throws Exception {
		start();
		Core.stopTimerLoop();
		// With MonitorServer stopped each flush fails, logs AB2 and keeps both rows; after the
		// third failure, matching the retry limit of 3 from setUp, the fourth flush drops the
		// session's rows unsent.
		monitor.stop();
		Core.addEvent("lost", 4, 0);
		Core.addEvent("lost too", 4, 0);
		for (int i = 1; i <= 3; i++) {
			Core.flushEvents();
			final int tries = i;
			waitFor(() -> logged("AB2") == tries);
			assertEquals(2, storedRows());
		}
		Core.flushEvents();
		waitFor(() -> storedRows() == 0);
	}

	@Test
	public void flushDropsRowsOlderThanSendTimeout() throws Exception {
		start();
		Core.stopTimerLoop();
		Core.addEvent("old", 4, 0);
		Core.addEvent("recent", 4, 0);
		new DbEvents.Helper(ctx).getWritableDatabase()
				.execSQL("UPDATE Events SET Date = Date - 601 WHERE Oa LIKE '%n:old|%'");
		Core.flushEvents();
		waitFor(() -> storedRows() == 0);
		assertNull(uploadWith("n:old"));
		assertTrue(uploadWith("n:recent") != null);
	}

	@Test
	public void shutdownSendsLastRows() throws Exception {
		start();
		Core.stopTimerLoop();
		Core.addEvent("last", 4, 0);
		// stop asserts that shutdown returns 0 after the stored row was sent.
		stop();
		assertTrue(uploadWith("n:last") != null);
		assertEquals(0, storedRows());
	}

	@Test
	public void shutdownReportsSenderStillRunning() throws Exception {
		pref("CPWR_CommTimeout", "1");
		start();
		monitor.stop();
		// A server socket that never accepts on the same port lets the connection queue without
		// reply, so the request hangs until the one-second timeout; shutdown with 100 ms returns
		// -9902 first, and H01 is logged once the request times out.
		try (ServerSocket silent = new ServerSocket(monitor.port())) {
			Core.addEvent("stuck", 4, 0);
			// Cleared because the shutdown here is the test's own.
			started = false;
			assertEquals(-9902, Core.shutdown(100));
			waitFor(() -> logged("H01") == 1);
		}
	}

	@Test
	public void shutdownWhileSenderBusyStillEndsIt() throws Exception {
		pref("CPWR_CommTimeout", "1");
		start();
		Core.stopTimerLoop();
		monitor.stop();
		try (ServerSocket silent = new ServerSocket(monitor.port())) {
			Core.addEvent("slow", 4, 0);
			Core.flushEvents();
			// accept takes the sender's connection and holds it open without replying, so stop
			// runs while the request is in progress and must still return 0 within 5000 ms.
			try (Socket busy = silent.accept()) {
				stop();
			}
		}
	}

	@Test
	public void visitorKeptAndSessionNewAtEachStart() throws Exception {
		String longId = new String(new char[450]).replace('\0', 'a');
		// The 450-character id is cut to 400, and MonitorServer does not know it, so monitoring
		// ends off.
		start(longId, path, false, null, 1);
		assertEquals(400, Core.getApplicationId().length());
		long visitor = Core.getVisitorId();
		long session = Core.getSessionId();
		stop();
		start();
		// The visitor id is kept across starts while the session id goes up by one at each start.
		assertEquals(visitor, Core.getVisitorId());
		assertEquals(session + 1, Core.getSessionId());
	}

	@Test
	public void httpsTrustedThroughKeyStoreOrAnyCertElseRefused() throws Exception {
		char[] pass = "monitor".toCharArray();
		KeyStore ks = MonitorServer.loadKeyStore("stubs/monitor.p12", pass);
		monitor.stop();
		monitor = new MonitorServer(0, 600, ks, pass, APP);
		String https = "https://localhost:" + monitor.port() + "/uem";
		// With MonitorServer serving HTTPS, start-up succeeds when its key store is passed as
		// trust or any certificate is accepted; with neither and one try, the handshake fails, no
		// request is recorded and monitoring ends off.
		start(APP, https, false, ks, 2);
		stop();
		start(APP, https, true, null, 2);
		stop();
		int seen = monitor.requests.size();
		pref("CPWR_CommMaxRetries", "1");
		start(APP, https, false, null, 1);
		assertEquals(seen, monitor.requests.size());
	}

	@Test
	public void timerWakesSenderOnlyWhileRunning() throws Exception {
		start();
		Core.addEvent("timed", 4, 0);
		// The test expects that starting the already running timer brings no send within 500 ms,
		// while a stop and restart does.
		Core.startTimerLoop();
		Thread.sleep(500);
		assertNull(uploadWith("n:timed"));
		tick();
		waitFor(() -> uploadWith("n:timed") != null);
	}

	@Test
	public void preferencesSetDebugAndTimeoutAndLogsCarryThreadId() throws Exception {
		pref("CPWR_DiagMode", "1");
		pref("CPWR_CommTimeout", "7");
		start();
		assertTrue(Global.DEBUG);
		assertEquals(7, Global.iCommTimeout);
		// The logged line holds "A10." and a thread id of at least two digits before the
		// preference.
		assertEquals(1, logged("A10\\.\\d\\d+ CPWR_DiagMode:1 "));
		stop();
		pref("CPWR_DiagMode", "0");
		// DiagMode 0 turns debug off again, while a timeout that is not a number leaves the
		// earlier 7 in place.
		pref("CPWR_CommTimeout", "x");
		start();
		assertFalse(Global.DEBUG);
		assertEquals(7, Global.iCommTimeout);
	}
}
