/*
 * Keeps a single instance that, once init has run, becomes the process-wide default uncaught
 * exception handler and chains to whichever handler was set before it.
 */
package com.norsato.tcm.util;

import android.content.Context;

/**
 * Logs an uncaught exception, then hands it to the handler that was set before (on a device the
 * system's, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// a second init must not make this handler its own successor
		if (current != this) {
			// Saved before the swap so uncaughtException can pass the exception on. It stays null
			// when no default handler existed.
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtils.e(TAG, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
