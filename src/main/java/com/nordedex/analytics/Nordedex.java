package com.nordedex.analytics;

import android.app.Application;
import android.os.Process;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The library's entry point: {@link #init} once in the main process, then events.
 * Calls before init do nothing.
 */
public final class Nordedex {

    static final String META_APP_KEY = "com.nordedex.analytics.APP_KEY";
    static final String META_CHANNEL = "com.nordedex.analytics.CHANNEL";

    static volatile Tracker tracker;

    private Nordedex() {
    }

    public static synchronized void init(final Application app, final NordedexConfig config) {
        if (tracker != null || !AndroidDevice.isMainProcess(app)) return;
        if (Limits.isEmpty(config.appKey)) config.appKey = AndroidDevice.metaData(app, META_APP_KEY);
        if (Limits.isEmpty(config.channel)) config.channel = AndroidDevice.metaData(app, META_CHANNEL);

        final Logger log = new Logger();
        File dir = new File(app.getFilesDir(), "nordedex");
        EventQueue queue = new EventQueue(new File(dir, "events.jsonl"), 1000, log);
        CrashStore crashes = new CrashStore(new File(dir, "crashes"), log);
        Transport transport = new Transport.Http(15_000, "Nordedex/" + BuildConfig.SDK_VERSION);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "nordedex");
                t.setDaemon(true);
                return t;
            }
        });
        final Tracker t = new Tracker(config,
                new Tracker.Device() {
                    @Override public Map<String, Object> info() { return AndroidDevice.info(app, config); }
                },
                AndroidDevice.prefs(app),
                new Tracker.Network() {
                    @Override public String current() { return AndroidDevice.network(app); }
                },
                queue, transport, crashes, executor, Clock.SYSTEM, log);

        CrashReporter.install(app, config, t, log);
        app.registerActivityLifecycleCallbacks(new ActivityTracker(t,
                new LaunchTracker(Process.getStartUptimeMillis(), AndroidDevice.startedForUi()),
                config.autoTrackScreens));
        t.start(new Tracker.LeftoverScanner() {
            @Override public void scan(SessionContext pin) { CrashReporter.scanLeftovers(t, pin, log); }
        });
        tracker = t;
    }

    public static void track(String name, Map<String, ?> props) {
        Tracker t = tracker;
        if (t != null) t.track(name, props);
    }

    public static void trackScreen(String screen) {
        Tracker t = tracker;
        if (t != null) t.trackScreen(screen);
    }
}
