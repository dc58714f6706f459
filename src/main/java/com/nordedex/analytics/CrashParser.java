package com.nordedex.analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns parsed crash report maps into crash events with normalized
 * {@link CrashInfo} fields.
 */
final class CrashParser {

    private CrashParser() {}

    // Report keys.
    static final String KEY_CRASH_TIME = "Crash time";
    static final String KEY_CRASH_TYPE = "Crash type";
    static final String KEY_FOREGROUND = "foreground";

    static final String KEY_SIGNAL = "signal";
    static final String KEY_CODE = "code";
    static final String KEY_FAULT_ADDR = "fault addr";
    static final String KEY_ABORT_MESSAGE = "Abort message";
    static final String KEY_THREAD_NAME = "tname";
    static final String KEY_BACKTRACE = "backtrace";
    static final String KEY_JAVA_STACKTRACE = "java stacktrace";

    static final String KEY_OTHER_THREADS = "other threads";

    /**
     * Build a crash event from a parsed report. {@code kind} is used unless the
     * report's "Crash type" is java, native or anr; {@code foreground} and
     * {@code nowMs} are fallbacks for the report's own values.
     */
    static AppEvent toEvent(Map<String, String> m, String kind,
                            Boolean foreground, long nowMs, String screen) {
        CrashInfo c = new CrashInfo();
        String wireType = m.get(KEY_CRASH_TYPE);
        // Only these three report types override the given kind.
        if (CrashInfo.JAVA.equals(wireType) || CrashInfo.NATIVE.equals(wireType)
                || CrashInfo.ANR.equals(wireType)) {
            kind = wireType;
        }
        c.kind = kind;
        String fg = m.get(KEY_FOREGROUND);
        if (fg != null && fg.trim().length() > 0) {
            // Any value other than "yes", ignoring case and whitespace, means background; a blank
            // value uses the fallback, which may be null.
            c.foreground = "yes".equalsIgnoreCase(fg.trim());
        } else {
            c.foreground = foreground;
        }

        if (CrashInfo.JAVA.equals(kind)) {
            fillJava(c, m.get(KEY_JAVA_STACKTRACE));
            c.thread = m.get(KEY_THREAD_NAME);
        } else if (CrashInfo.NATIVE.equals(kind)) {
            fillNative(c, m);
        } else {   // anr and any other kind
            fillAnr(c, m.get(KEY_OTHER_THREADS));
        }

        long ts = parseTime(m.get(KEY_CRASH_TIME), nowMs);
        AppEvent ev = new AppEvent(AppEvent.CRASH, ts);
        ev.crash = c;
        ev.screen = screen;
        return ev;
    }

    /**
     * Summary line "Exception: message", then merges continuation lines until
     * the first indented "at" stack frame or a "Caused by" line.
     */
    static void fillJava(CrashInfo c, String stacktrace) {
        String st = trimToNull(stacktrace);
        c.stack = st;
        if (st == null) {
            c.type = "java.lang.Throwable";
            c.message = "unknown java crash";
            return;
        }
        String[] lines = st.split("\n");
        // st is non-null and trimmed, so lines[0] always exists.
        StringBuilder head = new StringBuilder(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            // For example, "java.lang.IllegalStateException: bad", then "state", then "\tat
            // Foo.bar(Foo.java:1)" gives the type "java.lang.IllegalStateException" and the
            // message "bad\nstate".
            if (FRAME.matcher(lines[i]).find() || lines[i].startsWith("Caused by")) break;
            head.append('\n').append(lines[i]);
        }
        String h = head.toString();
        int colon = h.indexOf(": ");
        // Only a class-shaped prefix (no space) is a "Type: message" split.
        if (colon > 0 && h.substring(0, colon).indexOf(' ') < 0) {
            c.type = h.substring(0, colon);
            c.message = h.substring(colon + 2).trim();
        } else {
            c.type = h.trim();
            c.message = "";
        }
    }

    /**
     * Signal name as type. The message is the abort message when present,
     * otherwise the signal with its code in parentheses and the fault address.
     * The stack joins the native backtrace and any Java stack.
     */
    static void fillNative(CrashInfo c, Map<String, String> m) {
        String sig = signalName(m.get(KEY_SIGNAL));
        // The code goes through the same parenthesis extraction as the signal.
        String code = signalName(m.get(KEY_CODE));
        c.type = sig != null ? sig : "SIGNAL";

        String abort = trimToNull(m.get(KEY_ABORT_MESSAGE));
        if (abort != null) {
            c.message = abort;
        } else {
            // For example, signal "11 (SIGSEGV)", code "1 (SEGV_MAPERR)" and fault addr "0x0" give
            // "SIGSEGV (SEGV_MAPERR), fault addr 0x0".
            StringBuilder h = new StringBuilder(c.type);
            if (code != null) h.append(" (").append(code).append(')');
            String fa = trimToNull(m.get(KEY_FAULT_ADDR));
            // An all-dashes address is treated as absent.
            if (fa != null && !"--------".equals(fa)) h.append(", fault addr ").append(fa);
            c.message = h.toString();
        }

        StringBuilder stack = new StringBuilder();
        String backtrace = trimToNull(m.get(KEY_BACKTRACE));
        if (backtrace != null) stack.append(backtrace);
        String javaStack = trimToNull(m.get(KEY_JAVA_STACKTRACE));
        if (javaStack != null) {
            if (stack.length() > 0) stack.append("\n\njava stacktrace:\n");
            stack.append(javaStack);
        }
        // With neither a backtrace nor a Java stack, the stack is null.
        c.stack = stack.length() == 0 ? null : stack.toString();
        c.thread = m.get(KEY_THREAD_NAME);
    }

    /**
     * ANR: the main thread's block is the stack (all threads without separator
     * lines when it's missing), and the message names the main thread's state
     * taken from its header.
     */
    static void fillAnr(CrashInfo c, String otherThreads) {
        c.type = "ANR";
        c.thread = "main";

        String mainThread = mainThreadBlock(otherThreads);
        // With no main block, the whole text minus separator lines is the stack, or null if it is
        // blank.
        c.stack = mainThread != null ? mainThread : trimToNull(stripSeparators(otherThreads));

        String mainHeader = null;
        if (mainThread != null) {
            String first = mainThread.split("\n", 2)[0].trim();
            // keep the header's final word
            int sp = first.lastIndexOf(' ');
            // For example, the header "\"main\" prio=5 tid=1 Blocked" gives "Blocked"; a header
            // with no space gives no state.
            mainHeader = sp > 0 ? first.substring(sp + 1) : null;
        }
        c.message = mainHeader == null
                ? "Application Not Responding"
                : "Application Not Responding (main thread " + mainHeader + ")";
    }

    /** The lines from the `"main" ...` thread header up to the next blank line. */
    static String mainThreadBlock(String otherThreads) {
        if (otherThreads == null) return null;
        StringBuilder out = null;
        for (String line : otherThreads.split("\n")) {
            if (out == null) {
                // The header must start at column 0 with the quoted name; indented or differently
                // named threads never match.
                if (line.startsWith("\"main\"")) out = new StringBuilder(line);
            } else {
                // Without a blank line, the block runs to the end of the text.
                if (line.trim().length() == 0) break;        // end of the main block
                out.append('\n').append(line);
            }
        }
        return out == null ? null : out.toString();
    }

    /** Drop the section separator lines. */
    private static String stripSeparators(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (String line : text.split("\n")) {
            if (line.startsWith("--- --- ---") || line.startsWith("+++ +++ +++")) continue;
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** The parenthesized part of the value if any, else the trimmed value. */
    static String signalName(String wire) {
        String v = trimToNull(wire);
        if (v == null) return null;
        Matcher m = PAREN.matcher(v);
        // For example, "11 (SIGSEGV)" gives "SIGSEGV", and a bare "SIGABRT" is returned as it is.
        return m.find() ? m.group(1) : v;
    }

    /** Crash-time epoch ms, falling back to {@code nowMs} on parse failure. */
    static long parseTime(String crashTime, long nowMs) {
        String v = trimToNull(crashTime);
        if (v == null) return nowMs;
        try {
            // A new SimpleDateFormat is built on every call because the class is not thread-safe;
            // Locale.US keeps the digit parsing fixed.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            Date d = f.parse(v);
            return d == null ? nowMs : d.getTime();
        } catch (ParseException e) {
            return nowMs;
        }
    }

    private static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.length() == 0 ? null : t;
    }

    private static final Pattern PAREN = Pattern.compile("\\(([^)]+)\\)");
    /**
     * Only indented "at" lines count as frames, so a message line that starts with "at" stays in
     * the head.
     */
    private static final Pattern FRAME = Pattern.compile("^\\s+at\\s");
}
