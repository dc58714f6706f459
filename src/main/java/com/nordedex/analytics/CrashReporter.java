/*
 * Configures xCrash to capture Java crashes, native crashes and ANRs into tombstone files and
 * turns each one into an AppEvent recorded through the Tracker. The callback built here runs at
 * crash time: it parses the tombstone, records the event synchronously with the current foreground
 * state and screen, and deletes the file only when the record was durable. scanLeftovers handles
 * any tombstones still on disk when it is called, recording them under the given session context.
 */
package com.nordedex.analytics;

import android.app.Application;

import java.io.File;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

/** Native + Java crash and ANR capture via xCrash. */
final class CrashReporter {

    private CrashReporter() {
    }

    /**
     * Returns without initialising xCrash when both crash and ANR reporting are off, so no handler
     * of any kind is installed.
     */
    static void install(Application app, NordedexConfig config, Tracker tracker, Logger log) {
        if (!config.crashReport && !config.anrReport) {
            return;
        }
        // Tombstones go under files/nordedex/tombstones in app-private storage, with at most 10 kept
        // per kind.
        XCrash.InitParameters params = new XCrash.InitParameters()
                .setLogDir(new File(app.getFilesDir(), "nordedex/tombstones").getAbsolutePath())
                // we parse the file ourselves; skip the logcat/dump extras
                .setJavaLogcatMainLines(0)
                .setJavaLogcatSystemLines(0)
                .setJavaLogcatEventsLines(0)
                .setJavaDumpAllThreads(false)
                .setJavaDumpFds(false)
                .setNativeLogcatMainLines(0)
                .setNativeLogcatSystemLines(0)
                .setNativeLogcatEventsLines(0)
                .setNativeDumpAllThreads(false)
                .setNativeDumpFds(false)
                .setNativeDumpMap(false)
                .setAnrLogcatMainLines(0)
                .setAnrLogcatSystemLines(0)
                .setAnrLogcatEventsLines(0)
                .setAnrDumpFds(false)
                .setJavaLogCountMax(10)
                .setNativeLogCountMax(10)
                .setAnrLogCountMax(10);

        // Java and native handlers share the single crashReport flag, and every enabled handler
        // has rethrow set, so xCrash passes the crash on after the callback.
        if (config.crashReport) {
            params.enableJavaCrashHandler()
                    .setJavaRethrow(true)
                    .setJavaCallback(callback(tracker, CrashInfo.JAVA, log));
            params.enableNativeCrashHandler()
                    .setNativeRethrow(true)
                    .setNativeCallback(callback(tracker, CrashInfo.NATIVE, log));
        } else {
            params.disableJavaCrashHandler().disableNativeCrashHandler();
        }
        if (config.anrReport) {
            params.enableAnrCrashHandler()
                    .setAnrRethrow(true)
                    .setAnrCallback(callback(tracker, CrashInfo.ANR, log));
        } else {
            params.disableAnrCrashHandler();
        }
        log.d("xCrash init: " + XCrash.init(app, params));
    }

    private static ICrashCallback callback(final Tracker tracker, final String kind,
            final Logger log) {
        return new ICrashCallback() {
            @Override
            public void onCrash(String path, String emergency) {
                // Any failure is logged and swallowed so the callback itself never throws while a
                // crash is being handled. A failure, or a record that is not durable, leaves the
                // tombstone on disk for scanLeftovers.
                try {
                    AppEvent event = CrashParser.toEvent(TombstoneParser.parse(path, emergency), kind,
                            tracker.isForeground(), System.currentTimeMillis(), tracker.currentScreen());
                    // The second argument is true only for the ANR kind.
                    boolean durable = tracker.recordCrashSync(event, CrashInfo.ANR.equals(kind));
                    // Delete the tombstone only once the crash is durably recorded
                    if (durable && path != null) {
                        TombstoneManager.deleteTombstone(path);
                    }
                } catch (Throwable e) {
                    log.e("crash callback failed", e);
                }
            }
        };
    }

    /**
     * Records crashes xCrash left on disk as events under {@code ctx}, then deletes
     * each tombstone file, whether or not it could be parsed.
     */
    static void scanLeftovers(Tracker tracker, SessionContext ctx, Logger log) {
        File[] files;
        try {
            // A failure while listing tombstones is treated as nothing to recover.
            files = TombstoneManager.getAllTombstones();
        } catch (Throwable t) {
            return;
        }
        if (files == null) {
            return;
        }
        for (File f : files) {
            try {
                // The kind comes from the file suffix: "x.anr.xcrash" gives ANR, "x.native.xcrash"
                // gives NATIVE, and any other name falls back to JAVA.
                String kind = f.getName().endsWith(".anr.xcrash") ? CrashInfo.ANR
                        : f.getName().endsWith(".native.xcrash") ? CrashInfo.NATIVE : CrashInfo.JAVA;
                // Leftovers get null for the foreground flag and the screen, and their timestamp
                // is the file's last-modified time rather than the current time.
                AppEvent event = CrashParser.toEvent(TombstoneParser.parse(f.getAbsolutePath(), null), kind,
                        null, f.lastModified(), null);
                tracker.recordLeftoverCrash(ctx, event);
                log.d("crash: recovered leftover " + f.getName());
            } catch (Throwable t) {
                log.w("crash: bad leftover " + f.getName() + ": " + t);
            }
            // Deletion sits outside the try, so the tombstone is removed even when parsing or
            // recording failed.
            TombstoneManager.deleteTombstone(f);
        }
    }
}
