package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which no registry here serves. It sends
 * nothing anywhere: logException only writes the exception to the log under the tag "Crashlytics".
 */
public class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException: " + throwable, throwable);
    }
}
