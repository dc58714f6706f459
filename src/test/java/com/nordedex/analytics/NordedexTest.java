/*
 * Checks the tracker's start-up rules and lifecycle reporting through MainActivity, then the
 * Limits, Json and LaunchTracker helpers on their own. The lifecycle test drives the activity on
 * Robolectric's paused main looper. frame dispatches a draw, away advances foreground time and
 * sends the app to the background, after which the collector's last post is read, and back
 * advances background time before resuming. Session and launch rules are read from those posts.
 */
package com.nordedex.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melberia.app.MainActivity;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Job 14 (start, lifecycle, sessions, launches) and the rules of Limits, Json and LaunchTracker. */
@RunWith(RobolectricTestRunner.class)
public class NordedexTest {

    private final Support.Collector collector = new Support.Collector();
    private ActivityController<MainActivity> activity;
    private Tracker tracker;

    @Test
    public void startsOnceInMainProcessAndReportsLifecycle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // In a process named with a :push suffix, init leaves the tracker unset.
        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        Nordedex.tracker = null;
        Nordedex.init(app, new NordedexConfig.Builder().build());
        assertNull(Nordedex.tracker);
        ShadowApplication.setProcessName(app.getPackageName());

        tracker = Support.startApp(collector);
        // A second init in the main process keeps the tracker that startApp made.
        Nordedex.init(app, new NordedexConfig.Builder().build());
        assertSame(tracker, Nordedex.tracker);

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        frame();
        frame(); // a second frame reports nothing more
        Map<String, Object> first = away(5);
        // The first post holds foreground, launch and background events, the launch counted as
        // cold and the background event carrying the 5 seconds spent in front.
        assertEquals("https://collector.example/collect", collector.url);
        assertEquals("axis-arcade-android", first.get("app_key"));
        assertEquals("site", first.get("channel"));
        assertEquals(Arrays.asList("foreground", "launch", "background"), Support.field(first, "type"));
        assertEquals("cold", Support.events(first).get(1).get("launch_type"));
        long stayed = Support.num(first, 2, "duration");
        assertTrue(String.valueOf(stayed), stayed >= 5000 && stayed < 6000);

        // Back after 30 seconds with no frame: no launch is reported, the session id stays, and
        // the foreground time is exactly 2000 ms.
        back(30, false); // left before its first frame: no launch
        Map<String, Object> second = away(2);
        assertEquals(first.get("sid"), second.get("sid"));
        assertEquals(Arrays.asList("foreground", "background"), Support.field(second, "type"));
        assertEquals(2000, Support.num(second, 1, "duration"));

        // After 31 seconds away a new session starts, so the cutoff lies between 30 and 31
        // seconds; the drawn frame reports a hot launch of 0 ms, as the looper clock does not move
        // between resume and frame.
        back(31, true);
        Map<String, Object> third = away(1);
        assertNotEquals(first.get("sid"), third.get("sid"));
        assertEquals(Arrays.asList(null, "hot", null), Support.field(third, "launch_type"));
        assertEquals(0, Support.num(third, 1, "duration"));
        // One post per trip to the background.
        assertEquals(3, collector.posts.size());
    }

    private void frame() {
        // Robolectric draws no frames; this is the call a drawn frame makes.
        activity.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> away(int foregroundSeconds) throws Exception {
        // idleFor runs posted work while moving the main looper's clock forward by the given
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(foregroundSeconds));
        activity.pause().stop();
        // Waits for the tracker's upload so that collector.last() is this trip's post.
        tracker.awaitIdle();
        return collector.last();
    }

    private void back(int backgroundSeconds, boolean drawn) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(backgroundSeconds));
        activity.restart().resume();
        if (drawn) frame();
    }

    @Test
    public void truncateKeepsSurrogatePairsWhole() {
        // Truncation counts chars but never splits a surrogate pair: a limit of 3 would cut the
        // emoji in half, so both halves go; at 4 the pair fits.
        assertEquals("ab", Limits.truncate("ab\uD83D\uDE00", 3));
        assertEquals("ab\uD83D\uDE00", Limits.truncate("ab\uD83D\uDE00c", 4));
        assertEquals("abc", Limits.truncate("abcd", 3));
    }

    @Test
    public void jsonRoundTrip() {
        Map<String, Object> nested = new LinkedHashMap<>();
        // Key order, escaped quotes, nulls and Long.MAX_VALUE survive; map equality compares boxed
        // types, so -7 and 1 come back as Integer and the big value as Long.
        nested.put("z", Arrays.asList(1, "s", null, true, 2.5));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("b", "x\"y");
        m.put("a", nested);
        m.put("n", null);
        m.put("big", Long.MAX_VALUE);
        m.put("neg", -7);
        Map<String, Object> back = Json.parseObject(Json.write(m));
        assertEquals(m, back);
        assertEquals(new ArrayList<>(m.keySet()), new ArrayList<>(back.keySet()));
        // Input that is not a whole JSON object throws a RuntimeException, including empty text.
        for (String bad : new String[] {"[1]", "\"s\"", "{", ""}) {
            assertThrows(bad, RuntimeException.class, () -> Json.parseObject(bad));
        }
    }

    @Test
    public void launchTypes() {
        // Times count from the process start given first, 100, and true lets the first launch be
        // cold: create at 300 and frame at 400 give cold 300, and a second frame gives nothing.
        LaunchTracker l = new LaunchTracker(100, true);
        l.onActivityCreated(300, 0);
        l.onActivityStarted(310, 0);
        assertLaunch("cold", 300, l.onFirstFrame(400));
        assertNull(l.onFirstFrame(500));

        // A later create counts warm from that create (1050-1000), and a start alone counts hot
        // from that start (2020-2000).
        l.onActivityCreated(1000, 0);
        assertLaunch("warm", 50, l.onFirstFrame(1050));
        l.onActivityStarted(2000, 0);
        assertLaunch("hot", 20, l.onFirstFrame(2020));

        // With 1 as the second argument nothing is pending, and onBackground drops a pending start
        // so its frame reports nothing.
        l.onActivityCreated(3000, 1);
        l.onActivityStarted(3000, 1);
        assertFalse(l.hasPending());
        l.onActivityStarted(4000, 0);
        l.onBackground();
        assertNull(l.onFirstFrame(4100));

        // With false, or after a create with 1 has already happened, the first launch is warm and
        // measured from the last create: 310-300 and 410-400.
        LaunchTracker notForUi = new LaunchTracker(100, false);
        notForUi.onActivityCreated(300, 0);
        assertLaunch("warm", 10, notForUi.onFirstFrame(310));
        LaunchTracker busy = new LaunchTracker(100, true);
        busy.onActivityCreated(300, 1);
        busy.onActivityCreated(400, 0);
        assertLaunch("warm", 10, busy.onFirstFrame(410));
    }

    private static void assertLaunch(String type, long ms, LaunchTracker.Launch l) {
        assertEquals(type + " " + ms, l.type + " " + l.durationMs);
    }
}
