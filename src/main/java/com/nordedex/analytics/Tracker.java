package com.nordedex.analytics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracker core: single executor, local queue and batched upload.
 *
 * <p>Entry points submit their work as tasks to the executor, so internal state is
 * mostly changed from one thread. Exceptions thrown by tasks are caught in
 * {@link #submit} and logged so that they never reach the host app.</p>
 */
final class Tracker {

    static final int FLUSH_THRESHOLD = 30;

    static final long FLUSH_INTERVAL_MS = 15_000;

    /** Maximum number of reported errors per process. */
    static final int MAX_REPORTED_ERRORS = 100;

    /** Provides device metadata. */
    interface Device {
        Map<String, Object> info();
    }

    /** Provides the current network type. */
    interface Network {
        String current();
    }

    /** Key-value storage for persisted state. */
    interface Prefs {
        String get(String key);

        void put(String key, String value);
    }

    /** Scans for crashes left over from a previous process. */
    interface LeftoverScanner {
        void scan(SessionContext pin);
    }

    private final NordedexConfig config;
    private final Device device;
    private final Prefs prefs;
    private final Network network;
    private final EventQueue queue;
    private final CrashStore crashes;
    private final Uploader uploader;
    private final ScheduledExecutorService executor;
    private final Clock clock;
    private final Logger log;

    /**
     * Read on caller threads without the executor, so it must stay volatile.
     */
    private volatile boolean enabled;

    private volatile LeftoverScanner scanner;

    private volatile boolean started;
    /**
     * The non-volatile fields below are changed on the executor thread. ensureContext also writes
     * uid, deviceInfo and ctxVersion under initLock, and it can run on the caller's thread through
     * recordCrashSync.
     */
    private boolean activated;

    /** Device id, created lazily on first use while enabled. */
    private volatile String did;
    private final Object initLock = new Object();

    /** Current session metadata context. */
    private volatile SessionContext current;

    /** Last screen name reported. */
    private volatile String screen;

    private int ctxVersion;
    private String uid;
    private Map<String, Object> deviceInfo;

    private volatile boolean foreground;
    private long foregroundAt = -1;
    private long backgroundAt = -1;

    private ScheduledFuture<?> periodic;
    private ScheduledFuture<?> retry;

    /** Counts reported errors; may be incremented from any thread. */
    private final AtomicInteger reportedErrors = new AtomicInteger();

    Tracker(NordedexConfig config, Device device, Prefs prefs, Network network,
            EventQueue queue, Transport transport, CrashStore crashes,
            ScheduledExecutorService executor, Clock clock, Logger log) {
        this.config = config;
        this.device = device;
        this.prefs = prefs;
        this.network = network;
        this.queue = queue;
        this.crashes = crashes;
        this.executor = executor;
        this.clock = clock;
        this.log = log;
        this.uploader = new Uploader(queue, transport, config.collectUrl(),
                config.appKey, clock, log);
        // Only an explicit "false" disables tracking.
        this.enabled = !"false".equals(prefs.get("enabled"));
    }

    // Lifecycle

    /** Stores the scanner and activates on the executor, or clears pending data if disabled. */
    void start(final LeftoverScanner scanner) {
        // The scanner and the started flag are set before the task is submitted, so activate sees
        // both.
        this.scanner = scanner;
        started = true;
        submit(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    activate();
                } else {
                    // Starting while disabled discards pending crashes and queued events.
                    crashes.clearPending();
                    queue.clear();
                }
            }
        });
    }

    /** Runs once on the executor: loads the queue, scans leftovers, imports crashes and flushes. */
    private void activate() {
        // The flag is set only once enabled, so start while disabled followed by setEnabled(true)
        // still activates fully. After that, activate does nothing for this instance.
        if (activated || !enabled) return;
        activated = true;
        queue.ensureLoaded();

        SessionContext pin = ensureContext();
        if (pin == null) return;

        // Leftover crashes are attributed to the last saved context, falling back to the current one.
        LeftoverScanner leftoverScanner = scanner;
        if (leftoverScanner != null) {
            // This must load before saveLastContext(current) below overwrites it. Otherwise
            // leftover crashes would be attributed to the new session.
            SessionContext oldPin = crashes.loadLastContext();
            try {
                // Scan failures are caught so that crash import and the first flush still run.
                leftoverScanner.scan(oldPin != null ? oldPin : pin);
            } catch (Throwable e) {
                log.e("crash: leftover scan failed", e);
            }
        }

        crashes.saveLastContext(current);

        int n = crashes.importInto(queue);
        if (n > 0) {
            log.d("crash: imported " + n + " pending crash(es)");
        }

        // When in the background, onForeground starts the periodic flush later.
        if (foreground) {
            schedulePeriodic();
        }
        flushNow(false);
    }

    /**
     * Returns the device id, creating and persisting one if needed.
     * Returns null when disabled and no id is stored yet.
     */
    String deviceId() {
        // Double-checked on the volatile field, so the lock is taken only until an id exists.
        String d = did;
        if (d != null) return d;
        synchronized (initLock) {
            if (did != null) return did;
            String stored = prefs.get("did");
            if (Limits.isEmpty(stored)) {
                // While disabled, no id is created or persisted.
                if (!enabled) return null;
                stored = UUID.randomUUID().toString();
                prefs.put("did", stored);
            }
            did = stored;
            return did;
        }
    }

    /**
     * Returns the current context, creating the first session lazily.
     * Returns null when disabled.
     */
    private SessionContext ensureContext() {
        SessionContext c = current;
        if (c != null) return c;
        if (!enabled) return null;
        synchronized (initLock) {
            if (current != null) return current;
            // This is null only when disabled and no id is stored.
            if (deviceId() == null) return null;
            String u = prefs.get("uid");
            // A cleared uid is stored as "", and that reads back here as null.
            uid = Limits.isEmpty(u) ? null : u;
            if (deviceInfo == null) {
                try {
                    // If this throws, deviceInfo stays null. Contexts are then built without
                    // device fields, because later sessions reuse deviceInfo without calling
                    // info() again.
                    deviceInfo = device != null ? device.info() : null;
                } catch (Throwable t) {
                    log.e("device info failed", t);
                }
            }
            current = newContext(UUID.randomUUID().toString());
            log.d("session: new " + current.sid());
        }
        return current;
    }

    SessionContext currentContext() {
        return current;
    }

    String currentScreen() {
        return screen;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isForeground() {
        return foreground;
    }

    // Event entry points

    void track(String name, Map<String, ?> props) {
        if (!enabled) return;
        if (Limits.isEmpty(name)) {
            log.w("track: event name is empty, ignored");
            return;
        }
        // The screen is captured on the calling thread at call time, not when the task runs.
        final AppEvent ev = AppEvent.custom(clock.wall(), name, props, screen);
        submit(new Runnable() { public void run() { enqueue(ev); } });
    }

    /** Queues a crash event for a caught error; at most 100 per process are reported. */
    void reportError(Throwable ex, Map<String, ?> props) {
        if (!enabled || ex == null) return;
        // The counter keeps rising past the limit. The warning is logged only when it reaches
        // exactly 101.
        int count = reportedErrors.incrementAndGet();
        if (count > MAX_REPORTED_ERRORS) {
            if (count == MAX_REPORTED_ERRORS + 1) {
                log.w("reportError: more than 100 errors in this process, ignored");
            }
            return;
        }
        final AppEvent ev = new AppEvent(AppEvent.CRASH, clock.wall());
        // Uses the reporting thread's name and the foreground state at the time of the call.
        ev.crash = CrashInfo.fromThrowable(ex, Thread.currentThread().getName(), foreground);
        ev.props = Props.sanitize(props);
        ev.screen = screen;
        submit(new Runnable() { public void run() { enqueue(ev); } });
    }

    void trackScreen(String screenName) {
        if (!enabled || Limits.isEmpty(screenName)) return;
        // screen is updated on the caller's thread right away, so events tracked next carry it
        // before this task runs.
        final String scr = screen = Limits.truncate(screenName, 256);
        final AppEvent ev = new AppEvent(AppEvent.SCREEN_VIEW, clock.wall());
        ev.screen = scr;
        submit(new Runnable() { public void run() { enqueue(ev); } });
    }

    // User id

    void setUserId(final String userId) {
        submit(new Runnable() {
            public void run() {
                String incoming = Limits.isEmpty(userId) ? null
                        : Limits.truncate(userId, 128);
                // An unchanged uid returns early, so no new context version is made.
                if (incoming == null ? uid == null : incoming.equals(uid)) return;
                uid = incoming;
                prefs.put("uid", incoming == null ? "" : incoming);
                SessionContext c = current;
                // Before the first context exists, only prefs is updated. ensureContext reads the
                // uid from there later.
                if (c == null) return;
                // A changed uid yields a new context version within the same session.
                current = c.with(c.sid() + "#" + (++ctxVersion), "uid", incoming);
                crashes.saveLastContext(current);
            }
        });
    }

    // Flush and enable/disable

    void flush() {
        submit(new Runnable() {
            public void run() {
                if (enabled) flushNow(true);
            }
        });
    }

    /** Persists the flag; disabling clears queued data and timers, enabling activates. */
    void setEnabled(final boolean value) {
        // Set immediately so entry points stop at once. Tasks already queued still re-check
        // enabled in enqueue.
        enabled = value;
        submit(new Runnable() {
            public void run() {
                prefs.put("enabled", value ? "true" : "false");
                if (!value) {
                    queue.clear();
                    crashes.clearPending();
                    cancelPeriodic();
                    cancelRetry();
                    log.d("disabled: queue cleared");
                } else {
                    // activate returns at once if it already ran.
                    if (started) activate();
                    if (foreground) schedulePeriodic();
                }
            }
        });
    }

    // Lifecycle events; timestamps are taken on the calling thread

    void onForeground() {
        foreground = true;
        // Times are taken before submitting, so a delay in the executor does not skew durations or
        // session timeouts.
        final long now = clock.elapsed();
        final long wall = clock.wall();
        final String scr = screen;
        submit(new Runnable() {
            public void run() {
                // backgroundAt of -1 means the app has not gone to the background yet. For
                // example, with a 30000 ms timeout, background at 10000 and foreground at 45000
                // give 35000, which starts a new session.
                if (backgroundAt >= 0 && now - backgroundAt > config.sessionTimeoutMillis
                        && enabled && current != null) {
                    // Background longer than the session timeout starts a new session.
                    current = newContext(UUID.randomUUID().toString());
                    crashes.saveLastContext(current);
                    log.d("session: new " + current.sid());
                }
                foregroundAt = now;
                AppEvent ev = new AppEvent(AppEvent.FOREGROUND, wall);
                ev.screen = scr;
                enqueue(ev);
                schedulePeriodic();
            }
        });
    }

    void onBackground() {
        foreground = false;
        final long now = clock.elapsed();
        final long wall = clock.wall();
        final String scr = screen;
        submit(new Runnable() {
            public void run() {
                backgroundAt = now;
                AppEvent ev = new AppEvent(AppEvent.BACKGROUND, wall);
                ev.screen = scr;
                // Only set when a foreground was recorded. For example, foreground at 1000 and
                // background at 61000 give 60000 ms.
                if (foregroundAt >= 0) ev.duration = (double) (now - foregroundAt);
                // Reset so a repeated background without a foreground in between carries no
                // duration.
                foregroundAt = -1;
                enqueue(ev);
                cancelPeriodic();
                // Enqueued before the flush, so the background event is included in this upload.
                if (enabled) flushNow(false);
            }
        });
    }

    void onLaunch(final String launchType, final long durationMs) {
        if (!enabled) return;
        final AppEvent ev = new AppEvent(AppEvent.LAUNCH, clock.wall());
        ev.launchType = launchType;
        ev.duration = (double) durationMs;
        ev.screen = screen;
        submit(new Runnable() { public void run() { enqueue(ev); } });
    }

    void onScreen(String screenName) {
        trackScreen(screenName);
    }

    // Crashes

    /**
     * Persists a crash event synchronously on the calling thread and optionally
     * schedules an import and flush on the executor.
     *
     * @return whether the crash was written.
     */
    boolean recordCrashSync(AppEvent ev, boolean importAndFlushAsync) {
        // Runs on the caller's thread. It may create the first context here, under initLock.
        if (!enabled) return false;
        SessionContext ctx = ensureContext();
        if (ctx == null) return false;
        boolean ok = crashes.write(ctx, ev);
        log.d("crash: persisted " + ev.crash.kind + " ok=" + ok);
        if (importAndFlushAsync && ok) {
            try {
                submit(new Runnable() {
                    public void run() {
                        crashes.importInto(queue);
                        flushNow(true);
                    }
                });
            } catch (Throwable ignored) {
                // The executor may already be shut down; the crash stays persisted.
            }
        }
        return ok;
    }

    /** Persists a crash found from a previous process under that process's context. */
    void recordLeftoverCrash(SessionContext ctx, AppEvent ev) {
        if (!enabled) return;
        crashes.write(ctx, ev);
    }

    // Internals

    /** Creates a fresh session context with version 0. */
    private SessionContext newContext(String sid) {
        // Every new session starts at version 0, so the first id is "sid#0".
        ctxVersion = 0;
        return new SessionContext(sid + "#" + ctxVersion,
                SessionContext.buildFields(did, sid, uid, deviceInfo, safeNetwork()));
    }

    /** Current network type, or "unknown" if unavailable or on error. */
    private String safeNetwork() {
        try {
            String n = network == null ? null : network.current();
            return Limits.isEmpty(n) ? "unknown" : n;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private void enqueue(AppEvent ev) {
        if (!enabled) return;
        SessionContext ctx = ensureContext();
        if (ctx == null) return;
        queue.add(ctx, ev);
        log.d("event: " + ev.type
                + (ev.name != null ? " " + ev.name : "")
                + (ev.screen != null ? " @" + ev.screen : ""));
        // Checked after every add, so a flush starts as soon as 30 events are queued.
        if (queue.size() >= FLUSH_THRESHOLD) {
            flushNow(false);
        }
    }

    private void flushNow(boolean force) {
        Uploader.Result r = uploader.flush(force);
        if (r == Uploader.Result.FAILED
                || (r == Uploader.Result.BACKOFF && queue.size() > 0)) {
            scheduleRetry(uploader.backoffRemaining());
        }
    }

    /** Schedules a single retry flush unless one is already pending; waits at least one second. */
    private void scheduleRetry(long delayMs) {
        // At most one retry is pending at a time.
        if (retry != null && !retry.isDone()) {
            return;
        }
        retry = executor.schedule(new Runnable() {
            public void run() {
                // Cleared before flushing, so a failure inside flushNow can schedule the next
                // retry.
                retry = null;
                if (enabled) flushNow(false);
            }
        }, Math.max(delayMs, 1000L), TimeUnit.MILLISECONDS);
    }

    private void cancelRetry() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
    }

    /** Starts the periodic flush if enabled and not already running. */
    private void schedulePeriodic() {
        if (!enabled) return;
        if (periodic != null && !periodic.isDone()) {
            return;
        }
        // A fixed delay counts the 15 seconds from the end of the previous run.
        periodic = executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (enabled && queue.size() > 0) flushNow(false);
            }
        }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelPeriodic() {
        if (periodic != null) {
            periodic.cancel(false);
            periodic = null;
        }
    }

    /** Runs the task on the executor, logging anything it throws. */
    private void submit(final Runnable task) {
        // Only exceptions thrown by the task are caught. A rejected execute call throws to the
        // caller.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    log.e("internal error", t);
                }
            }
        });
    }

    // Test helpers

    void awaitIdle() throws Exception {
        // Returns once every task submitted earlier has run, given one thread running tasks in
        // order.
        executor.submit(new Runnable() {
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
    }

    Uploader uploader() {
        return uploader;
    }

    boolean retryPending() throws Exception {
        final boolean[] r = new boolean[1];
        executor.submit(new Runnable() {
            public void run() {
                // Read on the executor thread because retry is not volatile.
                r[0] = retry != null && !retry.isDone();
            }
        }).get(30, TimeUnit.SECONDS);
        return r[0];
    }

    void cancelRetryForTest() throws Exception {
        executor.submit(new Runnable() {
            public void run() {
                cancelRetry();
            }
        }).get(30, TimeUnit.SECONDS);
    }

    EventQueue queue() {
        return queue;
    }
}
