package com.nordedex.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text for plain maps and lists, handed on to the platform's org.json, which keeps
 * the insertion order of keys.
 */
final class Json {

    private Json() {
    }

    /** Map, List, String, Number, Boolean or null as JSON text. */
    static String write(Object value) {
        Object w = JSONObject.wrap(value);
        if (w instanceof String) {
            return JSONObject.quote((String) w);
        }
        if (w instanceof Number) {
            try {
                return JSONObject.numberToString((Number) w);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return String.valueOf(w);
    }

    /** Parses a JSON object; anything else throws a RuntimeException. */
    static Map<String, Object> parseObject(String text) {
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, plain(o.get(k)));
        }
        return m;
    }

    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++) {
                l.add(plain(a.get(i)));
            }
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
