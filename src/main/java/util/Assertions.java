package util;

import android.util.Log;

import logging.CrashlyticsLogger;

/** Debug checks that log a failure (Android log and Crashlytics) and return; they never throw. */
public final class Assertions {
    private static final String TAG = "Assertions";

    private Assertions() {}

    public static void fail() {
        fail("Assertion failed");
    }

    public static void fail(String message) {
        message = String.valueOf(message);
        Log.e(TAG, message);
        CrashlyticsLogger.logMessage(message);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail();
        }
    }

    public static void assertWithMessage(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }
}
