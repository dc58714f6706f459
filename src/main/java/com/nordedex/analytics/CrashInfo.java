package com.nordedex.analytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The crash payload of a crash event.
 */
final class CrashInfo {

    static final String JAVA = "java";
    static final String NATIVE = "native";
    static final String ERROR = "error";
    static final String ANR = "anr";

    /** java | native | anr | error */
    String kind;
    /** Exception class, native signal or "ANR" */
    String type;
    String message;
    /** Stack text; nullable */
    String stack;
    /** Thread name; nullable */
    String thread;
    /** null = unknown */
    Boolean foreground;

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Kind is always written, even when it is null.
        m.put("kind", kind);
        if (!Limits.isEmpty(type)) m.put("type", Limits.truncate(type, 256));
        // message is always written; fall back to type/kind when there is none
        String msg = Limits.isEmpty(message) ? (Limits.isEmpty(type) ? kind : type) : message;
        m.put("message", Limits.truncate(msg, 1024));
        if (!Limits.isEmpty(stack)) m.put("stack", Limits.truncate(stack, 16384));
        if (!Limits.isEmpty(thread)) m.put("thread", Limits.truncate(thread, 128));
        if (foreground != null) m.put("foreground", foreground);
        return m;
    }

    /** Normalize a caught throwable; the full cause chain stays in the stack text. */
    static CrashInfo fromThrowable(Throwable t, String thread, boolean foreground) {
        CrashInfo c = new CrashInfo();
        c.kind = ERROR;
        c.type = t.getClass().getName();
        c.message = t.getMessage();
        StringWriter sw = new StringWriter();
        // printStackTrace includes the "Caused by" chain, so causes are kept in the stack.
        t.printStackTrace(new PrintWriter(sw));
        c.stack = sw.toString();
        c.thread = thread;
        c.foreground = foreground;
        return c;
    }

    /** Rebuild from a map of the {@link #toMap} shape. */
    static CrashInfo fromMap(Map<String, Object> m) {
        CrashInfo c = new CrashInfo();
        c.kind = str(m.get("kind"));
        c.type = str(m.get("type"));
        c.message = str(m.get("message"));
        c.stack = str(m.get("stack"));
        c.thread = str(m.get("thread"));
        Object fg = m.get("foreground");
        // Any value that is not a Boolean reads as unknown.
        c.foreground = fg instanceof Boolean ? (Boolean) fg : null;
        return c;
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }
}
