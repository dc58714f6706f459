/*
 * Checks uploading end to end against the recording Collector and FakeClock. Events stay in the
 * on-disk queue while posts fail, and a later Tracker on the same directory sends them one post
 * per session. Failures back off while rejected batches are dropped, big batches are split into
 * several bodies, and a queue file cut off mid-record reloads with its entries intact. Time moves
 * only through clock.t, so backoff and durations come out as exact numbers.
 */
package com.nordedex.analytics;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: events queued on disk with their session, uploaded in batches; backoff, drops, repair. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nordedex");
    private final Support.FakeClock clock = new Support.FakeClock();
    private final Support.Collector collector = new Support.Collector();
    private final SessionContext ctx = new SessionContext("s#0",
            SessionContext.buildFields("d", "s", null, null, "wifi"));

    @Test
    public void eventsKeptOfflineAndUploadedPerSessionAfterRestart() throws Exception {
        Support.Collector offline = new Support.Collector();
        // A negative status makes every post throw, so both upload attempts below fail and the
        // events stay queued on disk.
        offline.status = -1;
        Tracker t = Support.build(dir, offline, clock);
        t.start(null);
        t.onForeground();
        t.trackScreen("Home");
        t.track("play", Map.of("level", 3));
        clock.t += 5000;
        t.onBackground();
        t.awaitIdle(); // the upload reads the clock on the tracker's thread
        // A 31-second gap in background is expected to make the next foreground start a new
        // session, which is why the two posts carry different sid values.
        clock.t += 31_000;
        t.onForeground();
        t.track("again", null);
        t.onBackground();
        t.awaitIdle();
        assertEquals(2, offline.posts.size());
        assertTrue(t.retryPending());
        // Cancelling keeps the first tracker's scheduled retry out of the rest of the test.
        t.cancelRetryForTest();

        // A second Tracker on the same directory reads the queue file left behind, as after an app
        // restart, and uploads one post per session.
        Tracker next = Support.build(dir, collector, clock);
        next.start(null);
        next.awaitIdle();
        assertEquals(2, collector.posts.size());
        Map<String, Object> a = collector.posts.get(0);
        Map<String, Object> b = collector.posts.get(1);
        assertEquals("key", a.get("app_key"));
        assertEquals("site", a.get("channel"));
        assertEquals("wifi", a.get("network"));
        assertEquals(a.get("did"), b.get("did"));
        assertNotEquals(a.get("sid"), b.get("sid"));
        assertEquals(Arrays.asList("foreground", "screen_view", "event", "background"),
                Support.field(a, "type"));
        // The foreground event comes before any screen, so its screen is null; later events carry
        // the last screen tracked.
        assertEquals(Arrays.asList(null, "Home", "Home", "Home"), Support.field(a, "screen"));
        assertEquals(Map.of("level", 3), Support.events(a).get(2).get("props"));
        // The background duration is the 5000 ms the clock moved between foreground and
        // background.
        assertEquals(5000, Support.num(a, 3, "duration"));
        assertEquals(Arrays.asList(null, "again", null), Support.field(b, "name"));
        assertEquals(0, next.queue().size());
        assertFalse(new File(dir, "events.jsonl").exists());
    }

    @Test
    public void failuresBackOffAndRejectedBatchesAreDropped() throws Exception {
        EventQueue q = new EventQueue(new File(dir, "q.jsonl"), 100, new Logger());
        Uploader u = new Uploader(q, collector, "url", "key", clock, new Logger());
        q.add(ctx, new AppEvent("event", 1));
        collector.status = 500;
        // A 500 leaves the event queued and starts a 5000 ms backoff; a flush(false) inside that
        // window returns BACKOFF without posting, as the post count of 1 shows.
        assertEquals(Uploader.Result.FAILED, u.flush(false));
        assertEquals(5000, u.backoffRemaining());
        assertEquals(Uploader.Result.BACKOFF, u.flush(false));
        assertEquals(1, collector.posts.size());
        clock.t += 5000;
        collector.status = -1;
        // A thrown IOException counts as a failure too, and this second failure in a row doubles
        // the backoff to 10,000 ms.
        assertEquals(Uploader.Result.FAILED, u.flush(false));
        assertEquals(10_000, u.backoffRemaining());
        collector.status = 302;
        // flush(true) posts even with backoff remaining; the redirect status still fails, and the
        // wait reaches BACKOFF_MAX_MS, the same cap backoffDelay(64) returns.
        assertEquals(Uploader.Result.FAILED, u.flush(true));
        assertEquals(Uploader.BACKOFF_MAX_MS, u.backoffRemaining());
        assertEquals(Uploader.BACKOFF_MAX_MS, Uploader.backoffDelay(64));
        collector.status = 200;
        assertEquals(Uploader.Result.DONE, u.flush(true));
        assertEquals(0, q.size());
        q.add(ctx, new AppEvent("event", 2));
        collector.status = 503;
        u.flush(false);
        // After the success, a 503 starts again from 5000 ms rather than continuing the earlier
        // growth.
        assertEquals(5000, u.backoffRemaining());
        assertEquals(1, q.size());

        // Each of 400, 413 and 422 returns DONE and empties the queue, so the batch is dropped
        // rather than retried; a fresh event is then queued for the next status.
        for (int status : new int[] {400, 413, 422}) {
            collector.status = status;
            assertEquals(Uploader.Result.DONE, u.flush(true));
            assertEquals(0, q.size());
            q.add(ctx, new AppEvent("event", status));
        }
    }

    @Test
    public void largeBatchesAreSplitUnderTheBodyLimit() throws Exception {
        EventQueue q = new EventQueue(new File(dir, "q.jsonl"), 100, new Logger());
        Random rnd = new Random(1);
        // Sixty events with 14 seeded random base-36 values of 250 characters give about 210,000
        // characters that compress poorly, so the batch must be split to keep each gzipped body
        // within 61440 bytes.
        for (int i = 0; i < 60; i++) {
            Map<String, Object> props = new HashMap<>();
            for (int k = 0; k < 14; k++) {
                StringBuilder v = new StringBuilder();
                while (v.length() < 250) v.append(Character.forDigit(rnd.nextInt(36), 36));
                props.put("k" + k, v.toString());
            }
            q.add(ctx, AppEvent.custom(i, "e", props, null));
        }
        assertEquals(Uploader.Result.DONE,
                new Uploader(q, collector, "url", "key", clock, new Logger()).flush(false));
        int sent = 0;
        for (Map<String, Object> post : collector.posts) sent += Support.events(post).size();
        assertEquals(60, sent);
        assertTrue(collector.posts.size() > 1);
        for (int size : collector.sizes) assertTrue(String.valueOf(size), size <= 61440);
    }

    @Test
    public void queueSurvivesATornWriteAndKeepsItsCapacity() throws Exception {
        File f = new File(dir, "q.jsonl");
        EventQueue q = new EventQueue(f, 3, new Logger());
        // With capacity 3 the fourth add drops the oldest entry, ts 0, which droppedCount reports
        // and the final timestamps confirm.
        for (int i = 0; i < 4; i++) q.add(ctx, new AppEvent("event", i));
        assertEquals(3, q.size());
        assertEquals(1, q.droppedCount());
        // The appended text is a record cut off partway with no line end, as an interrupted write
        // would leave.
        Files.write(f.toPath(), "{\"i\":9,\"c\":\"s#0\",\"e\":{\"ty".getBytes(), StandardOpenOption.APPEND);

        EventQueue reloaded = new EventQueue(f, 5, new Logger());
        // The reloaded queue must get past the broken fragment so the entry added after it stays
        // readable.
        reloaded.add(ctx, new AppEvent("event", 4));
        // A third queue reads the file afresh, so the result reflects what reached disk rather
        // than in-memory state.
        List<EventQueue.Entry> left = new EventQueue(f, 5, new Logger()).nextBatch(10).entries;
        long[] ts = new long[left.size()];
        for (int i = 0; i < ts.length; i++) ts[i] = left.get(i).event.ts;
        // Entries 1 to 3 from before the torn write and 4 from after it come back in order, and
        // the fragment is gone.
        assertEquals("[1, 2, 3, 4]", Arrays.toString(ts));
    }
}
