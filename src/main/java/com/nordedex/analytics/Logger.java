package com.nordedex.analytics;

import android.util.Log;

/**
 * Library log lines under one tag; debug lines only in debug builds.
 */
final class Logger {

    private static final String TAG = "Nordedex";

    void d(String msg) {
        if (BuildConfig.DEBUG) Log.d(TAG, msg);
    }

    void w(String msg) {
        Log.w(TAG, msg);
    }

    void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
