package com.nordedex.analytics;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One analytics event. Serialized with {@link #toMap}, restored with
 * {@link #fromMap}, and shrunk to a byte budget with {@link #fit}.
 */
final class AppEvent {

    static final String LAUNCH = "launch";
    static final String FOREGROUND = "foreground";
    static final String BACKGROUND = "background";
    static final String SCREEN_VIEW = "screen_view";
    static final String CRASH = "crash";
    static final String EVENT = "event";

    final String type;
    final long ts;

    String launchType;             // launch events
    Double duration;
    String name;                   // custom events
    Map<String, Object> props;     // custom events
    String screen;                 // active screen (optional; truncated to 256 chars)
    CrashInfo crash;

    AppEvent(String type, long ts) {
        this.type = type;
        this.ts = ts;
    }

    /** A custom event with a truncated name and sanitized props. */
    static AppEvent custom(long ts, String name, Map<String, ?> props, String screen) {
        AppEvent e = new AppEvent(EVENT, ts);
        e.name = Limits.truncate(name, 64);
        e.props = Props.sanitize(props);
        e.screen = screen;
        return e;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("type", type);
        m.put("ts", ts);
        if (!Limits.isEmpty(name)) m.put("name", Limits.truncate(name, 64));
        if (!Limits.isEmpty(screen)) m.put("screen", Limits.truncate(screen, 256));
        if (!Limits.isEmpty(launchType)) m.put("launch_type", launchType);
        if (duration != null) {
            // Negative durations are written as 0; the stored field keeps its value.
            m.put("duration", Math.max(0.0, duration));
        }
        if (props != null && !props.isEmpty()) m.put("props", props);
        if (crash != null) m.put("crash", crash.toMap());
        return m;
    }

    /** Serialized size of the event alone (for byte-budget accounting). */
    int jsonBytes() {
        // Measures UTF-8 bytes, not chars, so multibyte text counts at its real size.
        return Json.write(toMap()).getBytes(UTF8).length;
    }

    /**
     * Shed optional content until the event fits within {@code maxBytes}.
     * Order — stack tail → last-inserted custom prop → crash message →
     * screen → give up when nothing is left to shed.
     *
     * @return the final serialized event size
     */
    int fit(int maxBytes) {
        // oversize strings first: one huge field must not decide by itself
        name = Limits.truncate(name, 64);
        // Same caps as toMap and CrashInfo.toMap, so the sizes measured below match what is
        // written.
        screen = Limits.truncate(screen, 256);
        if (crash != null) {
            crash.type = Limits.truncate(crash.type, 256);
            crash.message = Limits.truncate(crash.message, 1024);
            crash.stack = Limits.truncate(crash.stack, 16384);
            crash.thread = Limits.truncate(crash.thread, 128);
        }

        int size = jsonBytes();
        // Bounded to 64 shedding rounds.
        for (int guard = 0; size > maxBytes && guard < 64; guard++, size = jsonBytes()) {
            // For example, a 5000-byte event with maxBytes 4096 has an excess of 904.
            int excess = size - maxBytes;
            if (crash != null && !Limits.isEmpty(crash.stack)) {
                crash.stack = cut(crash.stack, excess);
            } else if (props != null && !props.isEmpty()) {
                List<String> keys = new ArrayList<String>(props.keySet());
                // Removed from a copy, so the map object held before is never changed. Empty props
                // become null so toMap omits them.
                Map<String, Object> p = new LinkedHashMap<String, Object>(props);
                p.remove(keys.get(keys.size() - 1));
                props = p.isEmpty() ? null : p;
            } else if (crash != null && !Limits.isEmpty(crash.message)) {
                crash.message = cut(crash.message, excess);
            } else if (!Limits.isEmpty(screen)) {
                screen = cut(screen, excess);
            } else {
                // The returned size can still exceed maxBytes; callers have to check it.
                break;  // irreducible
            }
        }
        return size;
    }

    /** Shrink a string to free ~excess serialized bytes; null = now empty. */
    private static String cut(String s, int excess) {
        // Counts escaped characters at their serialized length, so jsonLen can be larger than
        // s.length().
        int jsonLen = Json.write(s).getBytes(UTF8).length - 2;  // minus wrapping quotes
        // If the whole string has to go, null tells fit that the field is now empty.
        if (jsonLen <= excess) return null;
        // keepBytes ≈ floor((jsonLen-excess) * len/jsonLen); escapes give slack via the loop
        int keepBytes = (int) ((long) s.length() * (jsonLen - excess) / jsonLen);
        return keepBytes > 0 ? Limits.truncate(s, keepBytes) : null;
    }

    /** Rebuild from a map of the {@link #toMap} shape. */
    @SuppressWarnings("unchecked")
    static AppEvent fromMap(Map<String, Object> m) {
        Object type = m.get("type");
        Object ts = m.get("ts");
        // Only type and ts are required; any other field of the wrong type is dropped silently.
        if (!(type instanceof String) || !(ts instanceof Number)) {
            throw new IllegalArgumentException("event: missing type/ts");
        }
        AppEvent e = new AppEvent((String) type, ((Number) ts).longValue());
        if (m.get("name") instanceof String) e.name = (String) m.get("name");
        if (m.get("screen") instanceof String) e.screen = (String) m.get("screen");
        if (m.get("launch_type") instanceof String) e.launchType = (String) m.get("launch_type");
        if (m.get("duration") instanceof Number) e.duration = ((Number) m.get("duration")).doubleValue();
        // Props are taken as stored and are not passed through Props.sanitize again.
        if (m.get("props") instanceof Map) e.props = (Map<String, Object>) m.get("props");
        if (m.get("crash") instanceof Map) e.crash = CrashInfo.fromMap((Map<String, Object>) m.get("crash"));
        return e;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
}
