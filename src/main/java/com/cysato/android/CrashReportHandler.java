package com.cysato.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs uncaught exceptions with the app's details, then hands them on to the handler that was
 * installed before. run() takes note of that handler.
 */
class CrashReportHandler implements Runnable, Thread.UncaughtExceptionHandler {
	private static final String TAG = "com.cysato.android.CrashReportHandler";
	private final String packageName;
	private final String appId;
	private final String product;
	private final String appName;
	private Thread.UncaughtExceptionHandler previous;

	CrashReportHandler(Context context, String appId, String product, String appName) {
		this.packageName = context.getPackageName();
		this.appId = appId;
		this.product = product;
		this.appName = appName;
	}

	public void run() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this)
			this.previous = current;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Crash in " + this.appName + " (" + this.product + ", " + this.packageName + ", app id " + this.appId + ") on thread " + thread.getName(), ex);
		if (this.previous != null)
			this.previous.uncaughtException(thread, ex);
	}
}
