/*
 * Checks crash capture and upload: a Java crash is written to the crashes folder and handed to the
 * previous default handler, a native tombstone left by xCrash is read on the next start and
 * uploaded with the Java crash under the session they occurred in, and an ANR is sent at once.
 * CrashParser is checked separately on field maps shaped like xCrash reports, covering how
 * signals, abort messages, stacks and ANR thread dumps become CrashInfo values.
 */
package com.nordedex.analytics;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xcrash.XCrash;

/** Job 16: crashes written by xCrash, persisted, and uploaded under their session; CrashParser. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** A native crash report as xCrash's native handler writes it on a device. */
    private static final String NATIVE_REPORT = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
            + "Crash type: 'native'\n"
            + "Crash time: '2024-05-01T10:00:00.000+0000'\n"
            + "pid: 7, tid: 9, name: GLThread  >>> com.melberia.app <<<\n"
            + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n\n"
            + "backtrace:\n    #00 pc 00001234  /data/app/lib/arm/libgame.so\n\n";

    @Test
    public void crashesAreUploadedUnderTheSessionTheyHappenedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "nordedex");
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // The test's own default handler is set before startApp, and the assertion below shows the
        // exception still reaches it; the finally block clears it for other tests.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> passedOn.set(e));
        Tracker before = Support.startApp(new Support.Collector());
        try {
            // The uncaught exception on this thread is the crash recorded; join waits until
            // handling is done.
            Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertTrue(passedOn.get() instanceof IllegalStateException);
        // The Java crash leaves no tombstone in xCrash's folder, only one crash- file under the
        // tracker's directory.
        assertEquals(0, tombstones());
        assertEquals(1, new File(dir, "crashes").list((d, n) -> n.startsWith("crash-")).length);

        // A report an earlier process left behind, then the next start on the same files.
        Files.write(new File(XCrash.getLogDir(),
                "tombstone_00001714557600000000_2.0__com.melberia.app.native.xcrash").toPath(),
                NATIVE_REPORT.getBytes());
        // The tombstone just written follows xCrash's native report layout; a fresh collector and
        // a second tracker on the same directory play the next process start, and scanLeftovers
        // runs as it starts.
        Support.Collector collector = new Support.Collector();
        Tracker next = Support.build(dir, collector, Clock.SYSTEM);
        next.start(pin -> CrashReporter.scanLeftovers(next, pin, new Logger()));
        next.awaitIdle();
        // The tombstone is consumed and both crashes go out in one post carrying the first
        // tracker's session id, the leftover native crash first, then the Java crash.
        assertEquals(0, tombstones());
        assertEquals(1, collector.posts.size());
        Map<String, Object> post = collector.posts.get(0);
        assertEquals(before.currentContext().sid(), post.get("sid"));
        Map<String, Object> leftover = crash(post, 0);
        Map<String, Object> java = crash(post, 1);
        // The event time is taken from the report rather than from when it was found.
        assertEquals(1714557600000L, Support.num(post, 0, "ts"));
        // The native message is the signal name with its code in brackets and the fault address;
        // the Java one names the exception class, its message and the thread.
        assertEquals("native SIGSEGV SIGSEGV (SEGV_MAPERR), fault addr 0x0",
                leftover.get("kind") + " " + leftover.get("type") + " " + leftover.get("message"));
        assertEquals("java java.lang.IllegalStateException boom worker",
                java.get("kind") + " " + java.get("type") + " " + java.get("message") + " "
                        + ((String) java.get("thread")).trim());

        // An ANR goes up at once, as the process lives on.
        Map<String, String> anr = new HashMap<>();
        anr.put("other threads", "\"main\" prio=5 tid=1 Blocked\n  at A.run(A.java:3)\n");
        // recordCrashSync returns true, and after awaitIdle the latest post starts with the ANR
        // event.
        assertTrue(next.recordCrashSync(CrashParser.toEvent(anr, "anr", true, 5, null), true));
        next.awaitIdle();
        assertEquals("anr", crash(collector.last(), 0).get("kind"));
    }

    private static int tombstones() {
        return new File(XCrash.getLogDir()).list((d, n) -> n.startsWith("tombstone_")).length;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> crash(Map<String, Object> post, int event) {
        return (Map<String, Object>) Support.events(post).get(event).get("crash");
    }

    @Test
    public void nativeReports() {
        Map<String, String> m = new HashMap<>();
        m.put("Crash type", "native");
        m.put("Crash time", "2024-05-01T10:00:00.000+0000");
        // Values keep the padding of the report format, yet " Yes\n" still reads as foreground
        // true even though false is passed, and the Crash type entry wins over the kind passed in.
        m.put("foreground", " Yes\n");
        m.put("signal", "6 (SIGABRT)");
        m.put("code", "-6 (SI_TKILL)");
        m.put("fault addr", "--------");
        m.put("Abort message", " bad state ");
        m.put("backtrace", "#00 pc 1 libc.so");
        m.put("java stacktrace", "at A.b(A.java:1)");
        m.put("tname", "GL");
        // ts comes from Crash time, the screen passes through, type is the signal name, the
        // message is the trimmed abort message, and the stack joins backtrace and Java stack under
        // a java stacktrace heading.
        AppEvent e = CrashParser.toEvent(m, "java", false, 5, "Home");
        assertEquals(1714557600000L, e.ts);
        assertEquals("Home", e.screen);
        assertCrash(e.crash, "native", "SIGABRT", "bad state",
                "#00 pc 1 libc.so\n\njava stacktrace:\nat A.b(A.java:1)", "GL", true);

        // Without an abort message, signal and code form the message, a dashed fault addr is left
        // out, and without a backtrace only the Java stack remains; an unreadable Crash time falls
        // back to the given 5.
        m.remove("Abort message");
        m.remove("backtrace");
        m.put("Crash time", "later");
        m.put("foreground", " ");
        e = CrashParser.toEvent(m, "java", false, 5, null);
        assertEquals(5, e.ts);
        assertCrash(e.crash, "native", "SIGABRT", "SIGABRT (SI_TKILL)", "at A.b(A.java:1)", "GL", false);
        m.put("fault addr", "0xdead");
        // A real fault address is appended, and "no" gives false even though true is passed.
        m.put("foreground", "no");
        assertCrash(CrashParser.toEvent(m, "native", true, 5, null).crash, "native", "SIGABRT",
                "SIGABRT (SI_TKILL), fault addr 0xdead", "at A.b(A.java:1)", "GL", false);
    }

    @Test
    public void anrReports() {
        Map<String, String> m = new HashMap<>();
        // The main thread's block, without the surrounding markers, becomes the stack, and its
        // state Blocked goes into the message.
        m.put("other threads", "--- --- ---\n\"bg\" prio=5 tid=2 Native\n  at B.x(B.java:2)\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at A.run(A.java:3)\n\n+++ +++ +++\n");
        assertCrash(CrashParser.toEvent(m, "anr", null, 5, null).crash, "anr", "ANR",
                "Application Not Responding (main thread Blocked)",
                "\"main\" prio=5 tid=1 Blocked\n  at A.run(A.java:3)", "main", null);
        // With no main thread in the dump the message has no state and the bg thread's block is
        // the stack, while thread still reads main; foreground follows the argument, as the map
        // has no foreground entry.
        m.put("other threads", "--- --- ---\n\"bg\" prio=5 tid=2 Native\n  at B.x(B.java:2)\n+++ +++ +++\n");
        assertCrash(CrashParser.toEvent(m, "anr", true, 5, null).crash, "anr", "ANR",
                "Application Not Responding", "\"bg\" prio=5 tid=2 Native\n  at B.x(B.java:2)",
                "main", true);
    }

    private static void assertCrash(CrashInfo c, String kind, String type, String message,
            String stack, String thread, Boolean foreground) {
        // Comparing one list shows every field at once when any differ.
        assertEquals(Arrays.asList(kind, type, message, stack, thread, foreground),
                Arrays.asList(c.kind, c.type, c.message, c.stack, c.thread, c.foreground));
    }
}
