package com.elnetec.apm.uem.mobile.android;

import java.util.ArrayList;

/**
 * Tells the timer, once a tick, whether the sender should upload: when something was stored since
 * the last upload and no action is open. Open actions hold the upload back for at most the send
 * timeout in ticks.
 */
class CalloutTable {

	private final ArrayList<String> mOpenActions = new ArrayList<String>();
	private long mSendEventTimeoutTicks;
	private boolean mStored;
	private long mTicksWaited;

	CalloutTable(long sendEventTimeoutTicks) {
		mSendEventTimeoutTicks = sendEventTimeoutTicks;
	}

	public synchronized void addOtherEvent() {
		mStored = true;
	}

	public synchronized void addActionEvent(String name) {
		mOpenActions.add(name);
	}

	public synchronized void removeActionSendEvent(String name) {
		mOpenActions.remove(name);
		mStored = true;
	}

	public synchronized boolean isItTimeToSend() {
		if (!mStored)
			return false;
		if (!mOpenActions.isEmpty() && ++mTicksWaited < mSendEventTimeoutTicks)
			return false;
		mStored = false;
		mTicksWaited = 0;
		return true;
	}

	public synchronized void changeSendEventTimeout(long sendEventTimeoutTicks) {
		mSendEventTimeoutTicks = sendEventTimeoutTicks;
	}

	// forgets the open actions, whose end may never come
	public synchronized void purge() {
		mOpenActions.clear();
	}
}
