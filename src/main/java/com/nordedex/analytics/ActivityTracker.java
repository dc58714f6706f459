package com.nordedex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Screen views, foreground/background transitions and launch milestones from
 * activity lifecycle callbacks.
 *
 * <ul>
 *   <li><b>Screen views:</b> reported on resume when automatic screens are on,
 *       skipping configuration recreations and repeated resumes of the same
 *       activity.</li>
 *   <li><b>Launch:</b> onset is tracked through created/started, and the first
 *       frame is approximated with a one-shot decor-view {@code OnDrawListener}.
 *       It's removed one loop later so each launch is reported once.</li>
 * </ul>
 */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final Tracker tracker;
    private final LaunchTracker launch;
    private final boolean autoScreens;

    private final Handler main = new Handler(Looper.getMainLooper());

    private int started;              // started activity count
    private WeakReference<Activity> lastResumed = new WeakReference<Activity>(null);
    /**
     * Compared by class identity in onActivityResumed, and cleared by any resume, so only the
     * first resume after a configuration stop can count as a recreation.
     */
    private Class<?> recreating;      // recreated activity's class — its next start isn't a new onset

    ActivityTracker(Tracker tracker, LaunchTracker launch, boolean autoScreens) {
        this.tracker = tracker;
        this.launch = launch;
        this.autoScreens = autoScreens;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Creation during a recreation is skipped so a pending launch onset is not reset; the
            // current started count goes along with the timestamp.
            if (recreating == null) launch.onActivityCreated(SystemClock.uptimeMillis(), started);
            // else: a recreation awaiting resume — not a new launch; don't reset a live onset
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Only the first start after a configuration stop is absorbed: the count goes back up,
            // but neither onForeground nor a launch onset is recorded.
            if (recreating != null && started == 0) {
                // Configuration recreation (e.g. rotation): the old instance
                // reported no background, so this onset isn't reported either.
                started++;
                return;
            }
            launch.onActivityStarted(SystemClock.uptimeMillis(), started);
            if (++started == 1) tracker.onForeground();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            boolean recreated = recreating != null && recreating == activity.getClass();
            // Cleared on every resume, so a different activity class resuming after a rotation is
            // reported as a normal screen.
            recreating = null;
            // Don't re-report the same screen when the same activity resumes again;
            // a return from background clears lastResumed, so it is reported.
            if (autoScreens && !recreated && lastResumed.get() != activity) {
                tracker.onScreen(activity.getClass().getSimpleName());
            }
            lastResumed = new WeakReference<Activity>(activity);
            // A first frame is only awaited while the launch tracker has an onset pending.
            if (launch.hasPending()) awaitFirstFrame(activity);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // Clearing this makes the next resume of the same activity report a screen again.
            if (lastResumed.get() == activity) lastResumed = new WeakReference<Activity>(null);
            // Never drops below zero, even if a stop arrives without a matching start.
            if (started > 0) started--;
            if (started == 0) {
                // The background is deferred; recreating stays set until the next resume.
                if (activity.isChangingConfigurations()) {
                    recreating = activity.getClass();   // defer: the new instance resumes after recreation
                } else {
                    launch.onBackground();
                    tracker.onBackground();             // true background
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Approximate first frame: the first draw completing after first resume.
     * The listener removes itself after one firing on the main thread, so it
     * can neither double-report nor leak into every subsequent frame.
     */
    private void awaitFirstFrame(final Activity activity) {
        final android.view.Window window = activity.getWindow();
        // Without a window, no first frame is recorded for this resume.
        if (window == null) return;
        final View decor = window.getDecorView();
        if (decor.isAttachedToWindow()) {
            addDrawListener(decor);
        } else {
            // Attach time varies by theme; wait for it rather than dropping the frame.
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    addDrawListener(v);
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    // Detached before attaching: the listener goes away and no draw listener is
                    // added.
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }
    }

    private void addDrawListener(final View decor) {
        // A one-element holder lets the posted Runnable refer to the listener itself.
        final ViewTreeObserver.OnDrawListener[] holder = new ViewTreeObserver.OnDrawListener[1];
        holder[0] = new ViewTreeObserver.OnDrawListener() {
            private boolean fired;
            @Override public void onDraw() {
                // Removal is deferred, so draws that happen before it runs return here.
                if (fired) return;
                fired = true;
                // Taken at the draw and before the post, so the removal delay is not counted in
                // the launch duration.
                final long now = SystemClock.uptimeMillis();
                main.post(new Runnable() {       // remove one loop later, never inside dispatch
                    @Override public void run() {
                        try {
                            // The observer is fetched again and checked with isAlive, because
                            // calling removeOnDrawListener on a dead observer throws.
                            if (decor.getViewTreeObserver().isAlive()) {
                                decor.getViewTreeObserver().removeOnDrawListener(holder[0]);
                            }
                        } catch (Throwable ignored) {}
                    }
                });
                try {
                    LaunchTracker.Launch l = launch.onFirstFrame(now);
                    // A null result means there is no launch to report.
                    if (l != null) {
                        tracker.onLaunch(l.type, l.durationMs);
                    }
                } catch (Throwable ignored) {}
            }
        };
        decor.getViewTreeObserver().addOnDrawListener(holder[0]);
    }
}
