package com.nordedex.analytics;

import android.os.SystemClock;

/**
 * Time source: monotonic time for durations and timeouts, wall time for event timestamps.
 */
interface Clock {

    long elapsed();

    long wall();

    Clock SYSTEM = new Clock() {
        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public long wall() { return System.currentTimeMillis(); }
    };
}
