package com.nordedex.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable session metadata attached to queued events.
 *
 * <p>Each context carries a version id; events with the same id share the same metadata
 * and are uploaded together. Changing a field (for example the user id) produces a new
 * context with a new id.</p>
 */
final class SessionContext {

    /** Unmodifiable copy of the metadata fields. */
    private final Map<String, Object> fields;

    /** Version id of this context. */
    final String id;

    /**
     * The id is kept as given. Tracker forms it as sid plus "#" plus a version number.
     */
    SessionContext(String id, Map<String, Object> fields) {
        this.id = id;
        // Copy so later changes to the caller's map do not affect this instance.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(fields));
    }

    /** Session id, or an empty string if absent. */
    String sid() {
        Object v = fields.get("sid");
        // A missing or non-string sid yields "", never null.
        return v instanceof String ? (String) v : "";
    }

    /** Returns a metadata field as a string, or null if absent. */
    String get(String key) {
        Object v = fields.get(key);
        // Non-string values come back as their String.valueOf text.
        return v == null ? null : String.valueOf(v);
    }

    Map<String, Object> fields() {
        return fields;
    }

    /** Returns a copy with one field changed; a null or empty value removes the field. */
    SessionContext with(String newVersionId, String key, Object value) {
        Map<String, Object> next = new LinkedHashMap<String, Object>(fields);
        // "".equals only matches an empty String. Other empty-looking objects are kept.
        if (value == null || "".equals(value)) {
            next.remove(key);
        } else {
            if (next.containsKey(key)) {
                next.put(key, value); // replacing in place keeps the existing key order
            } else {
                // New key: insert right after "sid", or at the end if there is no "sid".
                Map<String, Object> reordered = new LinkedHashMap<String, Object>();
                // For example, {did, sid, platform} plus "uid" becomes {did, sid, uid, platform},
                // which matches the order buildFields produces.
                for (Map.Entry<String, Object> e : next.entrySet()) {
                    reordered.put(e.getKey(), e.getValue());
                    if (e.getKey().equals("sid")) {
                        reordered.put(key, value);
                    }
                }
                // Without "sid" the loop never inserted the key, so it goes last.
                if (!reordered.containsKey(key)) {
                    reordered.put(key, value);
                }
                next = reordered;
            }
        }
        return new SessionContext(newVersionId, next);
    }

    /**
     * Builds the session metadata map. Null and empty device values are skipped;
     * uid and network are only added when present.
     */
    static Map<String, Object> buildFields(String did, String sid, String uid,
                                           Map<String, Object> device, String network) {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        // did and sid are always put, even when null. Only uid, device values and network are
        // conditional.
        f.put("did", did);
        f.put("sid", sid);
        if (!Limits.isEmpty(uid)) {
            f.put("uid", Limits.truncate(uid, 128));
        }
        f.put("platform", "android");
        if (device != null) {
            for (Map.Entry<String, Object> e : device.entrySet()) {
                Object v = e.getValue();
                if (v != null && !"".equals(v)) {
                    // A device entry keyed "did", "sid", "uid" or "platform" replaces that earlier
                    // value at its original position.
                    f.put(e.getKey(), v);
                }
            }
        }
        if (!Limits.isEmpty(network)) {
            f.put("network", network);
        }
        return f;
    }
}
