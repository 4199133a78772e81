package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * The thread on which the monitor's replies are handled. A message of what 0 carries one reply:
 * the body as obj, the request id as the long "id" of its data and arg1 1 when it succeeded.
 */
class EventLoopThread extends HandlerThread {

	private static final String TAG = "GmARum";

	private Handler mHandler;

	EventLoopThread(Context context) {
		super("UemEventLoop");
	}

	// waits until the loop runs
	public synchronized Handler getEventHandler() {
		if (mHandler == null) {
			mHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0)
						Core.parseResults((String) msg.obj, msg.getData().getLong("id"), msg.arg1 == 1);
				}
			};
		}
		return mHandler;
	}

	// ends the loop once the replies already queued are handled
	public void shutdown() {
		quitSafely();
		try {
			join();
		} catch (InterruptedException e) {
			Core.zlogE(TAG, "E01event loop shutdown interrupted", e);
		}
	}
}
