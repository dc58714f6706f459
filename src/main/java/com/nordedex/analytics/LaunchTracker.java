package com.nordedex.analytics;

/**
 * Times launches for {@link ActivityTracker}, on uptime milliseconds.
 *
 * <ul>
 *   <li><b>cold:</b> the first activity created in a process started for UI, timed from the
 *       process start.</li>
 *   <li><b>warm:</b> an activity created while none is started, timed from its creation.</li>
 *   <li><b>hot:</b> an activity started again while none is started, timed from that start.</li>
 * </ul>
 *
 * <p>The onset is reported once, at the first frame after it, and dropped on background.</p>
 */
final class LaunchTracker {

    static final class Launch {
        final String type;
        final long durationMs;

        Launch(String type, long durationMs) {
            this.type = type;
            this.durationMs = durationMs;
        }
    }

    private final long processStartUptime;
    private final boolean startedForUi;

    /** No activity has been created in this process yet. */
    private boolean first = true;
    private String type;
    /** Uptime the pending launch is timed from; -1 when none is pending. */
    private long onset = -1;

    LaunchTracker(long processStartUptime, boolean startedForUi) {
        this.processStartUptime = processStartUptime;
        this.startedForUi = startedForUi;
    }

    void onActivityCreated(long uptime, int started) {
        boolean firstInProcess = first;
        first = false;
        // Another activity is already started: the app is up, so this is no launch.
        if (started > 0) return;
        if (firstInProcess && startedForUi) {
            type = "cold";
            onset = processStartUptime;
        } else {
            type = "warm";
            onset = uptime;
        }
    }

    void onActivityStarted(long uptime, int started) {
        // The start that follows a creation keeps the creation's onset.
        if (started > 0 || onset >= 0) return;
        type = "hot";
        onset = uptime;
    }

    boolean hasPending() {
        return onset >= 0;
    }

    void onBackground() {
        onset = -1;
    }

    /** The pending launch, timed to this frame, or null when none is pending. */
    Launch onFirstFrame(long uptime) {
        if (onset < 0) return null;
        Launch l = new Launch(type, uptime - onset);
        onset = -1;
        return l;
    }
}
