package com.nordedex.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the upload payload from session metadata and a batch of events,
 * serialises it to JSON and gzips it.
 */
final class Payload {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Maximum length per top-level string field; longer values are truncated. */
    private static final Map<String, Integer> MAX_LEN = new HashMap<String, Integer>();

    static {
        MAX_LEN.put("did", 128);
        MAX_LEN.put("sid", 128);
        MAX_LEN.put("uid", 128);
        MAX_LEN.put("sdk_version", 32);
        MAX_LEN.put("package", 191);
        MAX_LEN.put("app_version", 64);
        MAX_LEN.put("app_build", 32);
        MAX_LEN.put("channel", 64);
        MAX_LEN.put("os_version", 64);
        MAX_LEN.put("manufacturer", 64);
        MAX_LEN.put("brand", 64);
        MAX_LEN.put("device_model", 128);
        MAX_LEN.put("screen", 32);
        MAX_LEN.put("locale", 32);
        MAX_LEN.put("carrier", 64);
        MAX_LEN.put("abi", 32);
    }

    private Payload() {
    }

    /** Session-level metadata at the top level plus the list of events. */
    static Map<String, Object> build(String appKey, SessionContext ctx, List<AppEvent> batch) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        // LinkedHashMap keeps insertion order, so app_key comes first, then the context fields in
        // their own order, then events. A context field also named "app_key" would replace this
        // value at the first position.
        root.put("app_key", appKey);

        for (Map.Entry<String, Object> e : ctx.fields().entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                // Only keys listed in MAX_LEN are truncated. Other strings, such as "platform" or
                // "network", and all non-string values pass through unchanged.
                Integer max = MAX_LEN.get(e.getKey());
                if (max != null) {
                    v = Limits.truncate((String) v, max);
                }
            }
            root.put(e.getKey(), v);
        }

        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>(batch.size());
        for (AppEvent ev : batch) {
            events.add(ev.toMap());
        }
        root.put("events", events);
        return root;
    }

    /** Serialises the payload to JSON text. */
    static String json(String appKey, SessionContext ctx, List<AppEvent> batch) {
        return Json.write(build(appKey, ctx, batch));
    }

    /** Gzips the UTF-8 bytes of the given JSON text. */
    static byte[] gzip(String json) throws IOException {
        byte[] raw = json.getBytes(UTF8);
        // The initial buffer assumes roughly 4:1 compression and grows if needed. For example,
        // 4000 raw bytes start with a capacity of 1064.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(raw.length / 4 + 64);
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(raw);
        // close() writes the gzip trailer, so it must come before toByteArray(). Reading the bytes
        // earlier gives an incomplete stream.
        gz.close();
        return bos.toByteArray();
    }
}
