/*
 * Lets runnables be queued under an integer id kept in Message.what, so callers can ask whether
 * one with that id is still pending.
 */
package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ObservableHandler extends Handler {

	public ObservableHandler(Looper looper) {
		super(looper);
	}

	/**
	 * aTime is a delay in milliseconds. Ids share Message.what with any other messages sent to
	 * this handler.
	 */
	public final boolean postDelayed(int aId, long aTime, Runnable aRunnable) {
		Message message = Message.obtain(this, aRunnable);
		message.what = aId;
		return sendMessageDelayed(message, aTime);
	}

	public final boolean post(int aId, Runnable aRunnable) {
		return postDelayed(aId, 0, aRunnable);
	}

	public final boolean hasActiveRunnable(int aId) {
		return hasMessages(aId);
	}

	/**
	 * A null token removes every queued callback and message, whatever its id.
	 */
	public void removeCallbacks() {
		removeCallbacksAndMessages(null);
	}
}
