/*
 * Builds the fixtures the upload tests share: a Transport that records each gzipped JSON post and
 * answers with a settable status, a Clock the test moves by hand, small readers for the events in
 * a recorded post, and two ways to get a Tracker. startApp runs the app's own start-up and then
 * swaps the uploader's transport for a Collector. build wires a Tracker directly on files under a
 * given directory, so two Trackers built on one directory share one queue file.
 */
package com.nordedex.analytics;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;

import com.melberia.app.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.robolectric.RuntimeEnvironment;

/** Shared test code: a recording collector, a settable clock, and the two ways to start. */
final class Support {

    /** Records every post (gunzipped and parsed); answers {@link #status}, or throws when it is -1. */
    static final class Collector implements Transport {
        final List<Map<String, Object>> posts = new CopyOnWriteArrayList<>();
        final List<Integer> sizes = new CopyOnWriteArrayList<>();
        volatile String url;
        volatile int status = 200;

        /**
         * The body is recorded before the status is checked, so a failing post still appears in
         * posts and sizes; a negative status then throws IOException instead of returning a code.
         */
        @Override public int post(String url, byte[] body) throws IOException {
            this.url = url;
            sizes.add(body.length);
            posts.add(Json.parseObject(new String(
                    new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), UTF_8)));
            if (status < 0) throw new IOException("down");
            return status;
        }

        Map<String, Object> last() {
            return posts.get(posts.size() - 1);
        }
    }

    static final class FakeClock implements Clock {
        /**
         * Elapsed and wall time both return this one value, so moving t moves both clocks
         * together.
         */
        volatile long t = 1_000_000;
        @Override public long elapsed() { return t; }
        @Override public long wall() { return t; }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> events(Map<String, Object> post) {
        return (List<Map<String, Object>>) post.get("events");
    }

    static long num(Map<String, Object> post, int event, String key) {
        // Casting through Number accepts whatever numeric type the JSON parser produced for the
        // value.
        return ((Number) events(post).get(event).get(key)).longValue();
    }

    static List<Object> field(Map<String, Object> post, String key) {
        List<Object> out = new ArrayList<>();
        // An event without the key contributes null, which lets tests compare positions against
        // expected nulls.
        for (Map<String, Object> e : events(post)) out.add(e.get(key));
        return out;
    }

    /** Starts the library as the app does once consent is stored; the collector replaces HTTP. */
    static Tracker startApp(Collector collector) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("consent", 0).edit().putInt("privacy", 1).commit();
        Field started = App.class.getDeclaredField("started");
        started.setAccessible(true);
        // Clearing the static started flag and Nordedex.tracker lets onCreate run its start-up
        // again in each test.
        started.set(null, false);
        Nordedex.tracker = null;
        app.onCreate();
        Tracker t = Nordedex.tracker;
        // The transport can only be swapped after onCreate has created the tracker, so reflection
        // replaces it afterwards.
        Field transport = Uploader.class.getDeclaredField("transport");
        transport.setAccessible(true);
        transport.set(t.uploader(), collector);
        t.awaitIdle();
        return t;
    }

    /** A Tracker put together as Nordedex.init does, on files under {@code dir}. */
    static Tracker build(File dir, Transport transport, Clock clock) {
        Tracker.Prefs prefs = AndroidDevice.prefs(RuntimeEnvironment.getApplication());
        NordedexConfig config = new NordedexConfig.Builder().build();
        config.appKey = "key";
        Logger log = new Logger();
        // Each call of the fields supplier returns a new mutable HashMap holding the fixed channel
        // entry.
        return new Tracker(config, () -> new HashMap<>(Map.of("channel", "site")), prefs, () -> "wifi",
                new EventQueue(new File(dir, "events.jsonl"), 1000, log), transport,
                new CrashStore(new File(dir, "crashes"), log),
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "nordedex");
                    // A daemon thread does not keep the test JVM running after the tests finish.
                    t.setDaemon(true);
                    return t;
                }), clock, log);
    }
}
