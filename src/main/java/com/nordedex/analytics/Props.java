package com.nordedex.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Validates and normalises custom event properties:
 *
 * <ul>
 *   <li>at most 30 keys per event; further keys are dropped</li>
 *   <li>keys are truncated to 64 characters</li>
 *   <li>booleans are kept; numbers become long or double; other values become strings truncated to 256</li>
 * </ul>
 *
 * <p>Entries with an empty key or a null value are dropped individually.</p>
 */
final class Props {

    private Props() {
    }

    /**
     * @return the cleaned properties, or null if none remain.
     */
    static Map<String, Object> sanitize(Map<String, ?> props) {
        if (props == null || props.isEmpty()) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, ?> e : props.entrySet()) {
            // The limit counts kept entries, so skipped keys and null values do not use up a slot.
            // Which 30 survive depends on the iteration order of the caller's map.
            if (out.size() >= 30) {
                break;
            }
            String k = e.getKey();
            Object v = e.getValue();
            if (Limits.isEmpty(k) || v == null) {
                continue;
            }
            // Keys that share their first 64 characters collapse into one. The later value
            // replaces the earlier one at its original position.
            k = Limits.truncate(k, 64);
            if (v instanceof Boolean) {
                out.put(k, v);
            } else if (v instanceof Number) {
                Number num = (Number) v;
                // NaN and infinity are not valid JSON numbers, so they are dropped.
                double dv = num.doubleValue();
                if (Double.isNaN(dv) || Double.isInfinite(dv)) {
                    continue;
                }
                // Double and Float stay floating point; every other Number is reported as long.
                if (v instanceof Double || v instanceof Float) {
                    out.put(k, dv);
                } else {
                    // Whole-number conversion truncates. For example, a BigDecimal of 2.9 is sent
                    // as 2.
                    out.put(k, num.longValue());
                }
            } else {
                out.put(k, Limits.truncate(String.valueOf(v), 256));
            }
        }
        // Callers receive null rather than an empty map.
        return out.isEmpty() ? null : out;
    }
}
