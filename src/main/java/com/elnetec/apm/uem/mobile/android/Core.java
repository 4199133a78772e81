/*
 * Collects user-experience events in a local database and uploads them to a monitoring server over
 * HTTP in the background. Public calls such as addEvent build a segment string and store it as a
 * row. The row is prefixed with the common, basic and verbose segment strings. A timer ticking
 * every ten seconds wakes a sender thread. That thread either uploads stored rows in batches
 * (fetchsend) or asks the server for the activation state (forceUemStateUpdate). parseResults
 * takes each reply with the id of its request, deletes acknowledged rows, counts retries and
 * applies the state and timeout the server sent. All state is static and is shared by caller
 * threads, the timer and the sender; startup must run first and shutdown last.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.ResponseHandler;

/**
 * Every member is static, so there is one monitoring setup per process; methods that touch the
 * segments or database helpers need startup to have run.
 */
class Core {

	// action type
	public final static int REPORT_ACTION_BEGIN = 1;
	/**
	 * Flag values for addEvent type 5: BEGIN opens an action on the calling thread, and any other
	 * value is handled as its end.
	 */
	public final static int REPORT_ACTION_END = 2;

	private static final String TAG = "GmARum";
	/**
	 * Path appended to mUrl for both event uploads and status requests.
	 */
	private static final String DT_MONITOR = "dynaTraceMonitor";

	/**
	 * Limit on the joined info string when fetchsend batches rows; a row that would push the
	 * length past 1650 characters starts its own request.
	 */
	private static final int MAX_HTTP_SEND_LEN = 1650;
	// used when send UEM status check request
	private static final int UEM_UPDATE_ID = -1;

	/**
	 * Timer period in seconds; timeouts are counted in these ticks, so the default of 54 ticks is
	 * 540 seconds.
	 */
	private static final int SECONDS_PER_TICK = 10;
	// if we don't call send within this time range,
	// it is possible that we drop events
	// the default value is 54 timer ticks
	private static final int DEFAULT_SEND_EVENT_TIMEOUT_TICKS = 6 * 9;

	/**
	 * Handler thread whose handler receives HTTP results; created in startup and shut down at the
	 * end of shutdown.
	 */
	private static EventLoopThread mtEventLoop = null;
	/**
	 * Background uploader; it waits on its own monitor, so other code wakes it with notify while
	 * synchronized on this object.
	 */
	private static Thread mtEventSender;
	/**
	 * Cleared by shutdown under the sender's monitor; the sender makes one more pass after seeing
	 * false, then ends.
	 */
	private static boolean mEventSenderActive = false;

	private static Context mcCtx;
	private static String mUrl;
	private static Timer mtTimer;
	/**
	 * Session start in milliseconds; getRunningTime and all segment times are measured from it.
	 */
	private static Long mtsSess;
	/**
	 * True until the first event of a session is stored, so the basic segment is written once per
	 * session.
	 */
	private static boolean mbObSend;

	/**
	 * Last event id whose upload failed; together with miLastIdRetry it limits how often the same
	 * id may fail.
	 */
	private static Long mlLastId = (long) -1;
	private static int miLastIdRetry;

	/**
	 * Retry limit for the status check and for a failing upload; a positive preference value
	 * replaces it.
	 */
	private static int miCommMaxRetries = 3;
	private static long mlSessionId = -1;
	/**
	 * Ids of rows sent and not yet answered; fetchsend skips them and parseResults removes them,
	 * so a row is not sent again while its request is outstanding.
	 */
	private static Vector<Long> mvlDspIds;

	/**
	 * Maps the id a request was sent under to the ids of the extra rows joined into it, so the
	 * reply can settle them too.
	 */
	private static Map<Long, ArrayList<Long>> mmBufEvts = new HashMap<Long, ArrayList<Long>>();
	/**
	 * Open actions per OS thread id, innermost on top; cleared at each new session.
	 */
	private static Map<Integer, Stack<CustomSegment>> mmCustomSegments = new HashMap<Integer, Stack<CustomSegment>>();

	/**
	 * Shared database helpers; each use locks the helper and brackets the work with open and
	 * close.
	 */
	private static DbEvents mDbEvt;
	private static DbParm mDbPrm;

	private static CommonSegment mocSegment = null;
	private static BasicSegment mobSegment = null;
	private static VerboseSegment movSegment = null;

	/**
	 * Age limit for stored events in ticks; loaded from the parameter table and replaced by the
	 * server's value.
	 */
	private static long mSendEventTimeoutTicks = DEFAULT_SEND_EVENT_TIMEOUT_TICKS;

	// minutes after which a UEM state update is forced
	private static long mUemUpdateInterval = 120;
	/**
	 * The first tag id handed out is 1, because getParentTagId uses 0 to mean no parent.
	 */
	private static AtomicLong mnextTagId = new AtomicLong(0);

	// request a UEM state update on the next wakeup of the sender thread
	private static AtomicBoolean mForceUemUpdate = new AtomicBoolean(false);
	// request an event upload on the next wakeup of the sender thread
	private static AtomicBoolean mForceSendEvent = new AtomicBoolean(false);
	// the UEM state
	private static AtomicBoolean mUemActive = new AtomicBoolean(false);
	// UEM state check request been sent or not
	private static AtomicBoolean mUemUpdatePending = new AtomicBoolean(false);
	// used in UEM state check job
	private static AtomicInteger mUemUpdateRetryCount = new AtomicInteger(3);

	/**
	 * Counts pending callouts and decides on each tick whether it is time to send; its timeout is
	 * kept in step with mSendEventTimeoutTicks.
	 */
	private static CalloutTable mCalloutTable = new CalloutTable(
			DEFAULT_SEND_EVENT_TIMEOUT_TICKS);

	private static long getNextTagId() {
		return mnextTagId.incrementAndGet();
	}

	/**
	 * Applies optional settings from shared preferences; missing or empty keys keep the defaults.
	 * Only the first character of the diagnostics mode counts ("1" on, "0" off). The POST switch
	 * can only turn POST on. Retries and timeout are taken only when they parse and are greater
	 * than zero. Always returns 0.
	 */
	private static int loadPreferences(SharedPreferences sP) {
		String sX;
		int iX;
		boolean bX;

		if ((sX = sP.getString("CPWR_DiagMode", "")).length() > 0) {
			if (sX.substring(0, 1).equalsIgnoreCase("0")) {
				Global.DEBUG = false;
			} else if (sX.substring(0, 1).equalsIgnoreCase("1")) {
				Global.DEBUG = true;
			} else {
				zlogE(TAG, "A09CPWR_DiagMode:" + sX + " invalid");
			}
			if (Global.DEBUG)
				zlogD(TAG, "A10CPWR_DiagMode:" + sX + " Global.DEBUG:"
						+ Global.DEBUG);
		}

		if ((bX = sP.getBoolean("CPWR_UseHttpPost", false)) == true) {
			Global.bGPOST = true;
			if (Global.DEBUG)
				zlogD(TAG, "A11CPWR_UseHttpPost:" + bX);
		}

		if ((sX = sP.getString("CPWR_CommMaxRetries", "")).length() > 0) {
			try {
				iX = Integer.parseInt(sX.trim());
				if (iX > 0) {
					miCommMaxRetries = iX;
				}
				if (Global.DEBUG)
					zlogD(TAG, "A15CPWR_CommMaxRetries:" + miCommMaxRetries);
			} catch (NumberFormatException nfe) {
				zlogE(TAG, "A16CPWR_CommMaxRetries:" + sX);
				zlogE(TAG, "A17Results NumberFormatException:", nfe);
			}
		}

		if ((sX = sP.getString("CPWR_CommTimeout", "")).length() > 0) {
			try {
				iX = Integer.parseInt(sX.trim());
				if (iX > 0) {
					Global.iCommTimeout = iX;
				}
				if (Global.DEBUG)
					zlogD(TAG, "A23CPWR_CommTimeout:" + Global.iCommTimeout);
			} catch (NumberFormatException nfe) {
				zlogE(TAG, "A24CPWR_CommTimeout:" + sX);
				zlogE(TAG, "A25Results NumberFormatException:", nfe);
			}
		}

		return 0;
	}

	/**
	 * Uploads stored rows until none are left, the network drops, monitoring is off or an I/O
	 * error is flagged. For each row not already in flight, following rows are joined while their
	 * common part matches and the size stays in limit. Joined rows add only their event part. The
	 * request goes out under the first row's id, and the joined ids are kept in mmBufEvts until
	 * parseResults handles the reply.
	 */
	private static void fetchsend() {
		if (Global.DEBUG)
			zlogD(TAG, "A70fetchsend begin");

		Cursor mcEvents;
		int iObcv;
		int iOa;
		int iSessKey;
		int iId;
		String sOxEnc;

		long sessionId = -1;

		DbEvents lDbAdapter = new DbEvents(mcCtx);

		lDbAdapter.open();
		mcEvents = lDbAdapter.fetchEvents();

		iId = mcEvents.getColumnIndexOrThrow("Id");
		iSessKey = mcEvents.getColumnIndexOrThrow("Sess");
		iObcv = mcEvents.getColumnIndexOrThrow("Obcv");
		iOa = mcEvents.getColumnIndexOrThrow("Oa");

		// Reset before the pass, so only an error raised during this pass ends it.
		Global.bGCommIoErr = false;

		if (mcEvents != null && mcEvents.moveToFirst()) {
			boolean bMoreToDo;

			do {
				long id;
				String sObcv;
				String sOa;

				id = mcEvents.getLong(iId);
				sObcv = mcEvents.getString(iObcv);
				sOa = mcEvents.getString(iOa);

				if (Global.bGPOST)
					sOxEnc = sObcv + sOa;
				else
					sOxEnc = URLEncoder.encode(sObcv + sOa);

				// add the following sync to avoid possible duplicates
				synchronized (mvlDspIds) {
					if (mvlDspIds.contains(id)) {
						if (Global.DEBUG)
							zlogD(TAG, "A78skip mvlDspIds.contains:" + id);
					} else {
						mvlDspIds.add(id);

						if (Global.DEBUG)
							zlogD(TAG, "A71Processed id:" + id);

						// Looks ahead from the row after id for rows that can share this request.
						if (mcEvents.moveToNext()) {
							long id2;

							boolean bLoop = true;
							ArrayList<Long> alBufIds = new ArrayList<Long>();
							Long lIdKey = new Long(id);

							do {
								id2 = mcEvents.getLong(iId);
								sessionId = mcEvents.getLong(iSessKey);

								String sObcv2 = mcEvents.getString(iObcv);
								String sOa2 = mcEvents.getString(iOa);

								if (Global.DEBUG)
									zlogD(TAG, "A72Oa BlkTest ... id:"
											+ id + " id2:" + id2);

								// Example: a first row with common part "AB" takes a row with "AB"
								// or "A", but not one with "ABC" or "B".
								boolean bHit = false;

								// rows whose common part equals or is a prefix of the first one are sent together
								if (sObcv.equals(sObcv2)) {
									bHit = true;
								} else if (sObcv2.length() <= sObcv.length()
										&& (sObcv.startsWith(sObcv2))) {
									bHit = true;
								}

								String sOxEnc2;

								// For POST the raw event part is appended; for GET each piece is
								// URL-encoded on its own before joining.
								if (Global.bGPOST)
									sOxEnc2 = sOa2;
								else
									sOxEnc2 = URLEncoder.encode(sOa2);

								// don't let the request grow beyond the send limit
								if ((sOxEnc.length() + sOxEnc2.length()) > MAX_HTTP_SEND_LEN) {
									bHit = false;
								}

								if (bHit) {
									// A matching row already in flight is skipped, but the scan
									// goes on to the next row.
									if (mvlDspIds.contains(id2)) {
										if (Global.DEBUG)
											zlogD(TAG,
													"A74Oa BlkMissAlreadyDispatched");
									} else {
										if (Global.DEBUG)
											zlogD(TAG, "A73Oa BlkHit");
										mvlDspIds.add(id2);
										alBufIds.add(id2);
										// The joined row's common part is dropped, since it equals
										// or is a prefix of the first row's.
										sOa = sOa + sOa2;
										sOxEnc = sOxEnc + sOxEnc2;
									}
								} else {
									if (Global.DEBUG)
										zlogD(TAG,
												"A75Oa BlkMiss sObcv.equals(sObcv2):"
														+ sObcv.equals(sObcv2)
														+ " sObcv.startsWith(sObcv2):"
														+ sObcv.startsWith(sObcv2)
														+ " (sObcv.length()+sOa.length() < MAX_HTTP_SEND_LEN):"
														+ ((sObcv.length() + sOa
																.length()) < MAX_HTTP_SEND_LEN));
									// move to prev
									mcEvents.moveToPrevious();
									// Stepping back makes the missed row the next one the outer
									// loop reads, so it starts its own request.
									bLoop = false;
								}
							} while (bLoop && mcEvents.moveToNext());

							// The batch is stored before the request is sent, so the reply always
							// finds it.
							if (alBufIds.size() > 0) {
								// add the following sync to avoid possible
								// concurrency conflict.
								synchronized (mmBufEvts) {
									mmBufEvts.put(lIdKey, alBufIds);
								}
							}
						}

						// The handler carries the first row's id, which parseResults uses to find
						// the joined rows in mmBufEvts.
						ResponseHandler<String> responseHandler = Http.getResponseHandlerInstance(mtEventLoop.getEventHandler(), id);

						Map<String, String> params = new HashMap<String, String>();

						if (Global.DEBUG)
							zlogD(TAG, "A76Sending data id: " + id);

						params.put("info", sOxEnc);

						String sOx = "";
						if (sessionId != mlSessionId) {
							mlSessionId = sessionId;
						}

						if (Global.DEBUG) {
							zlogD(TAG, "A77 urlSfx:" + sOx + " sObcv+sOa:" + sObcv + sOa);
						}
						Http helper = new Http(responseHandler, mtEventLoop.getEventHandler());

						if(Global.bGPOST) {
							helper.performPost("text/plain", mUrl + "/" + DT_MONITOR, null, null, null, params, sOx);
						}
						else {
							helper.performGet(mUrl + "/" + DT_MONITOR + "?info=", null, null, 
									params, sOx);
						}
					}
				}

				// When the cursor runs out, the table is read again so rows stored in the meantime
				// go out in the same wakeup; rows still in flight are skipped by the mvlDspIds
				// check.
				if (!(bMoreToDo = mcEvents.moveToNext())) {
					mcEvents.close();
					mcEvents = lDbAdapter.fetchEvents();
					if (mcEvents == null || mcEvents.getCount() < 1) {
						bMoreToDo = false;
					} else {
						bMoreToDo = mcEvents.moveToFirst();
						if (Global.DEBUG)
							zlogD(TAG, "A79New events to process");
					}
				}

				if (Global.bGCommIoErr) {
					bMoreToDo = false;
					zlogE(TAG, "A80Comm error, exiting");
				}

				// stop processing when the uem state is not active
				if (!mUemActive.get()) {
					bMoreToDo = false;
					zlogE(TAG, "A81UEM not active, exiting");
				}

				if (!isNetworkAvailable()) {
					bMoreToDo = false;
					zlogE(TAG, "A82Unexpected loss of network, exiting");
				}

			} while (bMoreToDo);
		}

		mcEvents.close();
		lDbAdapter.close();

		if (Global.DEBUG)
			zlogD(TAG, "A83fetchsend end");
	}

	/**
	 * Sends one status request with the application id, unless one is already pending. The pending
	 * flag is set here and cleared only when parseResults handles the reply.
	 */
	private static void forceUemStateUpdate() {
		if (Global.DEBUG)
			zlogD(TAG, "A85forceUemStateUpdate begin");

		// the following state changes to true if previous value is false
		// if it was true, it will not be changed
		// and we will exit this method immediately
		if (!mUemUpdatePending.compareAndSet(false, true)) {
			zlogD(TAG,
					"A85forceUemStateUpdate: there's an update pending, we do not force another one");
			return;
		}
		// Clearing the force flag keeps the timer and the sender from asking again until a reply
		// or another trigger sets it.
		mForceUemUpdate.set(false);

		if (Global.DEBUG)
			zlogD(TAG, "A86Requesting UEM activation state update");

		// UEM_UPDATE_ID marks the reply as a status check, so parseResults takes its status
		// branch.
		ResponseHandler<String> responseHandler = Http.getResponseHandlerInstance(mtEventLoop.getEventHandler(), UEM_UPDATE_ID);

		if (Global.DEBUG) {
			zlogD(TAG, "A87Sending " + DT_MONITOR);
		}

		Map<String, String> params = new HashMap<String, String>();

		String sOx = "";

		params.put("status", "{o:c|b:" + mocSegment.getApplicationId()+"}");

		Http helper = new Http(responseHandler, mtEventLoop.getEventHandler());
		helper.performGet(mUrl + "/" + DT_MONITOR + "?status=", null, null, params, sOx);

	}

	/**
	 * Starts a session with a new timestamp and the next stored session id, then refreshes all
	 * three segments. Always returns 0.
	 */
	private static int startNewSession() {
		if (Global.DEBUG)
			zlogD(TAG, "A93NewSessionId");

		mtsSess = System.currentTimeMillis();

		// Actions still open from the previous session are dropped, so a later end call for one of
		// them returns -5.
		mmCustomSegments.clear();

		synchronized (mDbPrm)
		{
			mDbPrm.open();
			// The session counter is kept in the parameter table, and each session takes the next
			// value from it.
			long newSessionId = mDbPrm.incrParmSessionId();
			mDbPrm.close();
			mocSegment.setSessionId(newSessionId);
		}

		mocSegment.update(true);

		mobSegment.update();
		movSegment.update(mtsSess, mocSegment.getNetworkConnectionType());

		// the basic segment is sent with the next event
		mbObSend = true;

		// Runs the age cleanup at once; mtEventSender has to exist by this point.
		flushEvents();

		return 0;
	}

	/**
	 * Removes stored events older than the send timeout and wakes the sender with a forced upload
	 * when the cleanup reports a non-zero count. It also purges stale callouts.
	 */
	public static void flushEvents() {
		long lDateExp = System.currentTimeMillis() / 1000;
		int eventNumber = 0;
		// Cutoff in seconds: with the default 54 ticks it is now minus 540 seconds.
		lDateExp -= (mSendEventTimeoutTicks * SECONDS_PER_TICK);
		synchronized(mDbEvt)
		{
			mDbEvt.open();
			eventNumber = mDbEvt.cleanupEventsDate(lDateExp);
			mDbEvt.close();
 		}

		// in case some callout action end is not received.
		mCalloutTable.purge();

		if(eventNumber != 0) {
			synchronized (mtEventSender) {
				mForceSendEvent.set(true);
				mtEventSender.notify();
			}
		}
	}

	/**
	 * Loads the activation state and send timeout from the parameter table, writing defaults for
	 * anything missing.
	 */
	private static void parmUpdt() {
		synchronized (mDbPrm)
		{
			mDbPrm.open();

			Boolean bX = mDbPrm.fetchParmUemActive();
			// if bX is null, it either first time we call this (no record on
			// table),
			// or condition like data loss back
			if (bX == null)	{
				mUemActive.set(false);
				mForceUemUpdate.set(true);
				// A new record starts inactive with the default timeout, and the forced update
				// asks the server for the real state.
				mDbPrm.createParm(false, DEFAULT_SEND_EVENT_TIMEOUT_TICKS);
			}
			else {
				mUemActive.set(bX);
			}

			Long lX = mDbPrm.fetchParmSendEventTimeout();
			if (lX == null)
			{
				mSendEventTimeoutTicks = DEFAULT_SEND_EVENT_TIMEOUT_TICKS;
				mDbPrm.updateParmSendEventTimeout(mSendEventTimeoutTicks);
			}
			else {
				mSendEventTimeoutTicks = lX;
			}

			mDbPrm.close();
		}
	}

	// parse the server response signal; returns true if the UEM state was updated
	private static boolean parseResponseSignal(String sResult) {
		if (!sResult.startsWith("dynaTrace.c4")) {
			if (Global.DEBUG)
				zlogD(TAG, "A99got invalid  response; ignoring it: " + sResult);
			return false;
		}

		int idx1;
		int idx2;

		// When there is no '(', indexOf returns -1, so idx1 is 0 and the reply is rejected below.
		// When there is no ')' after it, the whole string is kept.
		idx1 = sResult.indexOf('(') + 1;
		if (idx1 > 0) {
			idx2 = sResult.indexOf(')', idx1);
			if (idx2 > idx1) {
				sResult = sResult.substring(idx1, idx2);
			}
		}

		if (idx1 <= 0 || sResult.length() == 0) {
			if (Global.DEBUG)
				zlogD(TAG, "A99got invalid  response; ignoring it: " + sResult);
			return false;
		}

		boolean uemStateUpdated = false;
		String[] sT = sResult.split(",");
		if (Global.DEBUG)
			zlogD(TAG, "AA0Results parsed [].length:" + sT.length + " "
					+ Arrays.toString(sT));

		// Only version 1 is accepted, and a value that doesn't parse stays -1 and is rejected. An
		// empty first field skips the check.
		if (sT.length > 0 && sT[0].length() > 0) {
			long lX = -1;
			try {
				lX = Long.valueOf(sT[0].trim());
				if (Global.DEBUG)
					zlogD(TAG, "AA1got Version info " + lX);
			} catch (NumberFormatException nfe) {
				zlogE(TAG, "AA2Results NumberFormatException:", nfe);
			}

			if (lX != 1) {
				if (Global.DEBUG)
					zlogD(TAG, "AA3got response with version number " + lX
							+ " but we need 1");
				return false;
			}

		}

		if (sT.length > 1 && sT[1].length() > 0) {
			// possible values 0 or 1
			long lX = -1;
			try {
				lX = Long.valueOf(sT[1].trim());
				if (Global.DEBUG)
					zlogD(TAG, "AA1Results new UEM activation state value:"
							+ lX);
			} catch (NumberFormatException nfe) {
				zlogE(TAG, "AA2Results NumberFormatException:", nfe);
			}

			// Any other value, including a parse failure, leaves the state as it was and the
			// result false.
			if (lX == 0 || lX == 1) {
				updateUemState(lX == 1);
				uemStateUpdated = true;
				if (Global.DEBUG) {
					zlogD(TAG,
							"AA3UEM turned "
									+ (mUemActive.get() ? "on, start"
											: "off, stop") + " processing events");
				}
			}
			else {
				zlogE(TAG, "AA4Results of UEM activation state value out of range:"
						+ lX);
			}
		}

		// send event timeout
		if (sT.length > 2 && sT[2].length() > 0) {
			// Example: 95 seconds gives (95 + 9) / 10 = 10 ticks. Zero or a value that doesn't
			// parse is refused, but a state already taken from field two still counts.
			long lX = -1;
			try {
				// the server sends seconds; round up to timer ticks
				lX = (Long.valueOf(sT[2].trim()) + SECONDS_PER_TICK - 1)
						/ SECONDS_PER_TICK;
				if (Global.DEBUG)
					zlogD(TAG, "AA5Results new send event timeout: " + lX + " timer ticks");
			} catch (NumberFormatException nfe) {
				zlogE(TAG, "AA6Results NumberFormatException: ", nfe);
			}

			if (lX <= 0) {
				zlogE(TAG, "AA8Results of send event timeout out of range:"
						+ lX);
				return uemStateUpdated;
			}

			// The value is written to the table first so it survives restarts, then applied in
			// memory and in the callout table.
			synchronized (mDbPrm)
			{
				mDbPrm.open();
				mDbPrm.updateParmSendEventTimeout(lX);
				mDbPrm.close();
			}

			mSendEventTimeoutTicks = lX;
			mCalloutTable.changeSendEventTimeout(lX);
			if (Global.DEBUG)
				zlogD(TAG, "AA7Send event timeout set to: " + lX + " minutes");
		}
		return uemStateUpdated;
	}

	/**
	 * Handles the reply to one request, identified by the id it was sent under. Status replies
	 * adjust the activation state and its retry count. Upload replies delete the acknowledged
	 * rows, and a failure counts toward the retry limit for that id. Joined rows then leave the
	 * in-flight set in both cases.
	 */
	protected static void parseResults(String sOrgResult, long lId, boolean bHttpPutOk) {

		String sResult;
		boolean uemStateUpdated = false;

		if (Global.DEBUG) {
			zlogD(TAG, "A98Results: " + sOrgResult + " lId: " + lId + " bHttpPutOk: " + bHttpPutOk);
		}

		sResult = sOrgResult.trim();

		// the response is only parsed if the request succeeded
		if (bHttpPutOk)
			uemStateUpdated = parseResponseSignal(sResult);

		if (lId == UEM_UPDATE_ID) {
			// result of a UEM state check request; after too many failed
			// tries the UEM is turned off
			mUemUpdatePending.set(false);
			if (uemStateUpdated && bHttpPutOk) {
				// Example with three retries: failures leave 2, 1, then 0. The third failure in a
				// row turns monitoring off and restores the count to three, and any accepted reply
				// restores it too.
				mUemUpdateRetryCount.set(miCommMaxRetries);
			} else {
				if (mUemUpdateRetryCount.decrementAndGet() < 1) {
					updateUemState(false);
					mUemUpdateRetryCount.set(miCommMaxRetries);
				} else {
					// force a extra uem update try
					mForceUemUpdate.set(true);
				}
			}
			if (Global.DEBUG) {
				zlogD(TAG, "AB1UEM state update results HttpPutOk:"
						+ bHttpPutOk + " uemStateUpdated:"
						+ uemStateUpdated + " UEM state:"
						+ mUemActive.get() + " mForceUemUpdate:"
						+ mForceUemUpdate.get() + " SendPgifRetry:"
						+ mUemUpdateRetryCount);
			}
		} else {
			if (bHttpPutOk) {

				removeEventData(lId);
			} else {
				zlogD(TAG, "AB2resultsString: " + sResult +
						" Id:" + lId + " failed, retry on next cycle");

				// the same id failing repeatedly is dropped after the retry limit
				synchronized (mlLastId) {
					// The first failure of an id only records it with a full count. With three
					// retries, the fourth failure in a row of that id calls cleanupEventsId for
					// it. A failure of another id in between restarts the count.
					if (mlLastId.longValue() == lId) {
						miLastIdRetry--;
						if (miLastIdRetry < 1) {
							zlogE(TAG, "AB3 Id:" + lId + " retry limit, delete session");
							synchronized (mDbEvt) {
								mDbEvt.open();
								mDbEvt.cleanupEventsId(lId);
								mDbEvt.close();
							}
						} else {
							zlogD(TAG, "AB4 Id:" + lId + " retries left:" + miLastIdRetry);
						}
					} else {
						mlLastId = lId;
						miLastIdRetry = miCommMaxRetries;
					}
				}
			}

			// this is not UEM check id, so it is event upload processing
			Long lIdx = new Long(lId);

			// add the following sync to avoid possible conflict with above
			synchronized (mvlDspIds) {
				// Runs on success and on failure: joined rows are deleted only on success, but all
				// of them leave the in-flight set, so failed ones are sent again later.
				ArrayList<Long> alBufIds = mmBufEvts.get(lIdx);

				if (alBufIds != null) {
					if (Global.DEBUG)
						zlogD(TAG, "AB5process buffered rows:" + alBufIds);

					for (int i = 0; i < alBufIds.size(); i++) {
						Long lId2 = alBufIds.get(i);

						if (bHttpPutOk)
							removeEventData(lId2);
						else
							zlogD(TAG, "AB6resultsString: " + sResult + " id2: " + lId2
											+ " failed, retry on next cycle");

						mvlDspIds.remove(lId2);
					}

					mmBufEvts.remove(lIdx);
				} else {
					if (Global.DEBUG)
						zlogD(TAG, "AB7no buffered rows");
				}

				// The request's own id leaves the in-flight set last, whatever the outcome.
				mvlDspIds.remove(Long.valueOf(lId));
			}
		}
	}

	/**
	 * Writes the state to the parameter table before memory, so parmUpdt restores it on the next
	 * startup.
	 */
	private static void updateUemState(boolean uem) {
		if (Global.DEBUG)
			zlogD(TAG,
					"AB8updateUemState processing; new state ="
							+ uem);

		synchronized (mDbPrm) {
			mDbPrm.open();
			mDbPrm.updateParmUemActive(uem);
			mDbPrm.close();
		}

		mUemActive.set(uem);
	}

	// add an event with event string sObcv, sOa to the event pool
	private static long persistEventData(String sObcv, String sOa) {

		long lId;

		if (Global.DEBUG)
			zlogD(TAG, "AB9persistEventData");

		synchronized (mDbEvt) {
			mDbEvt.open();
			lId = mDbEvt.createEvents(sObcv, sOa, mocSegment.getSessionId());
			mDbEvt.close();
		}

		return lId;
	}

	// remove an event from pool with specified Id
	private static boolean removeEventData(long id) {
		boolean results;

		if (Global.DEBUG)
			zlogD(TAG, "AC0removeEventData: " + id);

		synchronized (mDbEvt){
			mDbEvt.open();
			results = mDbEvt.deleteEvents(id);
			mDbEvt.close();
		}

		if (!results)
			zlogE(TAG, "AC1removeEventData failed Id:" + id);

		return results;
	}

	/**
	 * Milliseconds since the current session started.
	 */
	private static Long getRunningTime() {
		return System.currentTimeMillis() - mtsSess;
	}

	/**
	 * Refreshes the common and verbose segments for each event and stores their text as the row's
	 * common part, so fetchsend can batch rows with the same prefix. The basic segment is added
	 * only to the first row after a new session.
	 */
	private static void persistEventCmn(String sEvtStr) {
		mocSegment.update(false);
		movSegment.update(mtsSess, mocSegment.getNetworkConnectionType());

		if (mbObSend) {
			persistEventData(mocSegment.toString() + mobSegment.toString()
					+ movSegment.toString(), sEvtStr);
			mbObSend = false;
		} else {
			persistEventData(mocSegment.toString() + movSegment.toString(),
					sEvtStr);
		}
	}

	/**
	 * Returns true when a Wi-Fi network, or a mobile network that is not roaming, reports
	 * connected or available; other network types are ignored.
	 */
	private static boolean isNetworkAvailable() {
		ConnectivityManager cMgr = (ConnectivityManager) mcCtx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cMgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			boolean avail = false;
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			{
				avail = ni.isConnected() || ni.isAvailable();
			} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// mobile data is not used while roaming
				avail = (ni.isConnected() || ni.isAvailable()) && !ni.isRoaming();
			}

			if (avail)
				return true;
		}
		return false;
	}

	/**
	 * Puts the thread id after the three-character code. For example, "A70fetchsend begin" on
	 * thread 7 logs "A70.07 fetchsend begin". Messages need at least three characters.
	 */
	public static void zlogD(String sTag, String sT) {
		String sTid = String.format(".%02d ", Thread.currentThread().getId());
		Log.d(sTag, sT.substring(0, 3) + sTid + sT.substring(3));

	}

	public static void zlogE(String sTag, String sT, Exception e) {
		String sTid = String.format(".%02d ", Thread.currentThread().getId());
		Log.e(sTag, sT.substring(0, 3) + sTid + sT.substring(3), e);
	}

	private static void zlogE(String sTag, String sT) {
		String sTid = String.format(".%02d ", Thread.currentThread().getId());
		Log.e(sTag, sT.substring(0, 3) + sTid + sT.substring(3));
	}

	/**
	 * Starts the ten-second tick, with its first run at once; a second call while a timer exists
	 * does nothing.
	 */
	public static void startTimerLoop() {
		if (mtTimer != null)
			return;

		mtTimer = new Timer();
		mtTimer.schedule(new TimerTask() {
			// Starts at 0, so the first interval is counted from session start; it is reset each
			// time the sender is woken.
			private long uemLastUpdate = 0;
			public void run() {
				long diff = getRunningTime() - uemLastUpdate;
				// Integer minutes must exceed 120, so an update is forced once 121 minutes pass
				// without a wakeup.
				if (diff / 60000 > mUemUpdateInterval) {
					mForceUemUpdate.set(true);
				}

				// on every tick, wake the sender thread if there is work to do
				if (mUemActive.get() || mForceUemUpdate.get()) {
						// Overwritten on every active tick with the callout table's answer.
						mForceSendEvent.set(mCalloutTable.isItTimeToSend());

						if (mForceSendEvent.get() || mForceUemUpdate.get()) {
							if(Global.DEBUG)
								zlogD(TAG, "AC3notify event sender thread");

							synchronized (mtEventSender) {
								mtEventSender.notify();
							}

							uemLastUpdate = getRunningTime();
						}
				} else {
					if (Global.DEBUG)
						zlogD(TAG, "AC2TaskTimer: uem is not active return");
				}
			}

		}, 0, SECONDS_PER_TICK * 1000);
	}

	/**
	 * Cancels the tick and clears the field so startTimerLoop can build a new timer, then purges
	 * stale callouts.
	 */
	public static void stopTimerLoop() {
		// remove timer tasks if there are any
		if (mtTimer != null) {
			mtTimer.cancel();
			mtTimer.purge();
		}

		// a cancelled timer can't be reused
		mtTimer = null;

		mCalloutTable.purge();
	}

	/**
	 * Records a named event (type 4), an action begin or end (type 5) or a custom value (type 6).
	 * Empty names become "null", and names are cut to 100 characters. Returns -5 for an unmatched
	 * action end, otherwise 0.
	 */
	public static int addEvent(String name, int type, int flagOrCustomValue) {

		if (Global.DEBUG)
			zlogD(TAG, "AF0addInterval name=" + name + " type=" + type + " flagOrCustomValue="
				+ flagOrCustomValue);

		if (name == null || name.length() == 0)
			name = "null";

		if (name.length() > 100)
			name = name.substring(0, 100);

		CustomSegment oaSeg = null;

		if (type == 4) {
			oaSeg = CustomSegment.createNamedEvent(name, getRunningTime(), getParentTagId());
			mCalloutTable.addOtherEvent();

		} else if (type == 5) {
			// Open actions are tracked per OS thread, so begin and end must come from the same
			// thread.
			int threadId = android.os.Process.myTid();
			if (flagOrCustomValue == REPORT_ACTION_BEGIN) {
				// The parent tag is read before the push, so a nested action points at the action
				// enclosing it.
				oaSeg = CustomSegment.createActionEvent(name, getRunningTime(), getNextTagId(), getParentTagId());

				Stack<CustomSegment> stack;

				synchronized (mmCustomSegments) {
					stack = mmCustomSegments.get(threadId);
					if (stack == null) {
						stack = new Stack<CustomSegment>();
						mmCustomSegments.put(threadId, stack);
					}
				}

				stack.push(oaSeg);
				mCalloutTable.addActionEvent(name);
			} else {
				Stack<CustomSegment> stack = null;

				synchronized (mmCustomSegments) {
					stack = mmCustomSegments.get(threadId);
					// An end call matches only the innermost open action by name; on a mismatch
					// the stack is left as it is.
					if (stack != null && !stack.isEmpty()
							&& stack.peek().getName().equals(name)) {
						oaSeg = stack.pop();
					} else {
						if (stack != null && !stack.isEmpty())
							zlogE(TAG, "AF3leaveAction called for \"" + name
									+ "\" but \"" + stack.peek().getName() + "\" expected");
						else
							zlogE(TAG, "AF2leaveAction called for \"" + name
									+ "\" but there was no enterAction call for it");

						return -5;
					}
				}

				// we can call this out of sync scope,
				// because the oaSeg is always local variable
				oaSeg.updateEndTime(getRunningTime());
			}
		} else if (type == 6) {
			oaSeg = CustomSegment.createCustomValue(name, getRunningTime(), flagOrCustomValue, getParentTagId());
			mCalloutTable.addOtherEvent();

		} else {
			zlogD(TAG, "AF4 addEvent invalid type:" + type);
		}

		// Only finalized segments are stored; an unknown type leaves oaSeg null, stores nothing
		// and still returns 0.
		if (oaSeg != null && oaSeg.isFinalized()) {
			persistEventCmn(oaSeg.toString());

			if (type == 5 && flagOrCustomValue == REPORT_ACTION_END) {
				mCalloutTable.removeActionSendEvent(name);
			}
		}

		return 0;
	}

	public static boolean isUemActive() {
		return mUemActive.get();
	}

	/**
	 * Validates the application id and server path, returning -5 if either is null or empty. It
	 * then sets up the globals, database helpers, preferences and segments, starts the handler
	 * thread and the sender, opens a session and starts the timer. Returns 0.
	 */
	public static int startup(Context context, String sApplId, String agentPath, boolean useAnyCert, KeyStore keyStore) {
		SharedPreferences sP;

		if (Global.DEBUG)
			zlogD(TAG, "A00ElnetecUEM version " + Version.getVersion() + "." + Version.getBuildNumber());

		if (sApplId == null || sApplId.length() == 0) {
			zlogD(TAG, "A01application id is invalid");
			return -5;
		}

		if (agentPath == null || agentPath.length() == 0) {
			zlogD(TAG, "A02server name is invalid");
			return -5;
		}

		Global.bGHttps = (agentPath.startsWith("https"));

		if (Global.DEBUG)
			zlogD(TAG, "A00using " + (Global.bGHttps ? "https" : "http") + " communication");

		Global.bGHttpsAnyCert = useAnyCert;
		Global.mKeyStore = keyStore;

		mUrl = agentPath;

		mtsSess = System.currentTimeMillis();

		mcCtx = context;

		// db settings
		mDbPrm = new DbParm(mcCtx);
		mDbEvt = new DbEvents(mcCtx);

		mvlDspIds = new Vector<Long>();

		sP = PreferenceManager.getDefaultSharedPreferences(mcCtx);
		if (sP != null) {
			if (Global.DEBUG)
				zlogD(TAG, "A03DefaultSharedPreferences processing");
			loadPreferences(sP);
		}

		// Stored state is loaded before the segments are built, so the next line's getVisitorId
		// reads the table while mocSegment is still null.
		parmUpdt();

		mocSegment = new CommonSegment(mcCtx, getVisitorId());
		// mocSegment exists by now, so this call returns the id it already holds.
		mobSegment = new BasicSegment(mcCtx, Long.toString(getVisitorId()));
		movSegment = new VerboseSegment(mcCtx);

		if (sApplId != null) {
			// Application ids longer than 400 characters are cut to 400.
			if (sApplId.length() > 400) {
				mocSegment.setApplicationId(sApplId.substring(0, 400));
			} else {
				mocSegment.setApplicationId(sApplId);
			}
		}

		// init Callout Event Table, set it up with the current send event
		// timeout
		mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);

		// start an async thread to send event to server
		mForceUemUpdate.set(true);
		mUemUpdatePending.set(false);
		// Status retries start at the configured limit, which a preference may have changed.
		mUemUpdateRetryCount.set(miCommMaxRetries);

		mtEventLoop = new EventLoopThread(context);
		mtEventLoop.start();

		mtEventSender = new Thread() {
			public void run() {
				try {
					boolean bActive;
					do {
						if (Global.DEBUG)
							zlogD(TAG, "A05event sender thread is sleeping");

						// Inside the anonymous thread, this is the thread object itself, the same
						// monitor others lock through mtEventSender.
						synchronized (this) {
							// A shutdown that came while the thread was busy is not waited for,
							// so its notify is not lost.
							if (mEventSenderActive)
								this.wait();
							// Read under the lock, so after shutdown the loop makes one last pass
							// and then ends.
							bActive = mEventSenderActive;
						}

						if (Global.DEBUG)
							zlogD(TAG, "A05event sender thread is active");

						if (isNetworkAvailable()) {
							// One job runs per wakeup, and a pending upload wins over a status
							// request. mForceUemUpdate is cleared before either job, so a skipped
							// status request waits until something sets the flag again, and a
							// failed status reply can set it for the next try.
							if (mForceSendEvent.compareAndSet(true, false)) {
								mForceUemUpdate.set(false);
								fetchsend();
							} else if (mForceUemUpdate.get())
								forceUemStateUpdate();

						} else {
							if (Global.DEBUG)
								zlogD(TAG, "A02network not active or not available");
						}
					} while (bActive);
				} catch (InterruptedException e) {
					if (Global.DEBUG)
						zlogD(TAG, "A02event sender thread was interrupted");
				}

				if (Global.DEBUG)
					zlogD(TAG, "A02event sender thread is stopping");
			}
		};

		// The sender must exist before startNewSession runs. flushEvents synchronizes on
		// mtEventSender, and a null monitor throws NullPointerException. mEventSenderActive is set
		// here, so a shutdown that comes before the thread runs is not undone.
		mEventSenderActive = true;
		mtEventSender.start();

		// initialize the new session
		startNewSession();

		// start the timer loop, so it will sleep and
		// awake the event sender
		startTimerLoop();

		return 0;
	}

	/**
	 * Stops the timer, then signals the sender to make one final forced upload and end. It waits
	 * up to the given time unless a status check is pending, then shuts down the handler thread.
	 * Returns -9902 if the sender is still running when the wait ends, otherwise 0.
	 */
	public static synchronized int shutdown(long lStopTimeLimitMs) {
		long lTsStopInit;
		int iRc = 0;

		if (Global.DEBUG)
			zlogD(TAG, "A64GMApiStop alloted time:" + lStopTimeLimitMs + "ms");
		lTsStopInit = System.currentTimeMillis();

		// remove timer tasks if there are any
		stopTimerLoop();

		synchronized (mtEventSender) {
			mForceSendEvent.set(true); // signal force to clean queue
			mEventSenderActive = false;
			mtEventSender.notify(); // notify/signal the thread
		}

		// The final upload is waited for only when no status check is outstanding and at least 100
		// ms are allowed.
		if (!mUemUpdatePending.get() && lStopTimeLimitMs >= 100) {

			if (mtEventSender != null && mtEventSender.isAlive()) {
				try {
					mtEventSender.join(lStopTimeLimitMs);
					if (Global.DEBUG)
						zlogD(TAG, "A66hasMessages:"
								+ mtEventLoop.getEventHandler()
										.hasMessages(0));
				} catch (InterruptedException e) {
					zlogE(TAG, "A67Thread to send final events Interrupted, alloted time:"
									+ lStopTimeLimitMs + "ms", e);
				}

				if (mtEventSender.isAlive()) {
					zlogE(TAG, "A68Thread to send final events didn't complete in alloted time:"
									+ lStopTimeLimitMs + "ms");
					iRc = -9902;
				}
			}
		} else {
			if (Global.DEBUG)
				zlogD(TAG,
						"A66UEM state update pending or limited time, skip events flush");
		}

		mtEventLoop.shutdown();

		if (Global.DEBUG)
			zlogD(TAG, "A69GMApiStop processing took:"
					+ (System.currentTimeMillis() - lTsStopInit) + "ms");
		return iRc;
	}

	/**
	 * Returns 3 while a status check is forced or pending, otherwise 2 if monitoring is active and
	 * 1 if not.
	 */
	public static int getUemState() {
		if (mForceUemUpdate.get() || mUemUpdatePending.get())
			return 3;
		else
			return isUemActive() ? 2 : 1;
	}

	public static String getApplicationId() {
		return mocSegment.getApplicationId();
	}

	public static Location getGpsLocation() {
		return mocSegment.getGpsLocation();
	}

	public static int setGpsLocation(Location lLoc) {
		if (Global.DEBUG)
			zlogD(TAG, "A08GMApiSetGpsCoord Lat:" + lLoc.getLatitude() + " Lon:"
					+ lLoc.getLongitude());

		mocSegment.setGpsLocation(lLoc);
		return 0;
	}

	/**
	 * Tag id of the innermost open action on the calling thread, or 0 when it has none.
	 */
	public static long getParentTagId() {
		Stack<CustomSegment> stack = null;
		long tagId = 0;
		synchronized (mmCustomSegments) {
			stack = mmCustomSegments.get(android.os.Process.myTid());
			if (stack != null && !stack.isEmpty()) {
				tagId = stack.peek().getTagId();
			}
		}
		return tagId;
	}

	/**
	 * Get session id of current application.
	 *
	 * @return session id
	 */
	public static long getSessionId() {
		return mocSegment.getSessionId();
	}

	/**
	 * Uses the id held by the common segment once that exists. Before that it reads the stored id
	 * and makes and stores a new one when the stored value is 0.
	 */
	public static long getVisitorId() {
		if (mocSegment != null) {
			return mocSegment.getVisitorId();
		} else {
			synchronized (mDbPrm)
			{
				long visitorId;
				mDbPrm.open();
				visitorId = mDbPrm.fetchParmVisitorId();
				if (visitorId == 0) {
					long lV, lW;
					lV = 0;
					// combine three random 16-bit values, each shifted by 8*i bits
					for (int i = 0; i < 3; i++) {

						// Three random values below 65536 are added at shifts of 0, 8 and 16 bits,
						// so they overlap. The largest sum is 65535 × 65793 = 4311744255.
						lW = (long) (Math.random() * 65536);
						lV += (lW << (8 * i));
					}
					visitorId = lV;
					mDbPrm.updateParmVisitorId(visitorId);
				}
				mDbPrm.close();
				return visitorId;
			}
		}
	}

	/**
	 * Does nothing until startup has built the common segment.
	 */
	public static void updateNetworkSignalStrength(int strength, String message) {
		if (mocSegment != null) {
			mocSegment.updateNetworkSignalStrength(strength, message);
		}
	}
}
