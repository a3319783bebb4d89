/*
 * Sends every library message to android.util.Log under the one TAG, so a single logcat filter
 * shows them all. Only static methods are offered.
 */
package com.fenvevo.android.logging;

/**
 * Library-wide logging under one tag, on top of android.util.Log.
 */
public class Log {

    public static final String TAG = "ReaderLib";

    /**
     * Private, so the class is never instantiated.
     */
    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    /**
     * Passing the throwable on makes logcat also print its stack trace.
     */
    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
