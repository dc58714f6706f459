package com.melberia.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scores and play times recorded offline, until the site's page uploads them. One file holds
 * the entries and the key; it is rewritten on each change. Each entry is named by its triple
 * "kind:id:at".
 */
final class ScoreQueue {

    final File file;
    String key;
    JSONArray items = new JSONArray();

    ScoreQueue(File file) {
        this.file = file;
        try {
            JSONObject o = new JSONObject(new String(OfflineStore.read(file), "UTF-8"));
            key = o.isNull("key") ? null : o.getString("key");
            items = o.getJSONArray("items");
        } catch (Exception ignored) { /* nothing queued yet */ }
    }

    synchronized void addScore(long id, String game, String difficulty, String score, long at) {
        try {
            add(new JSONObject().put("kind", "score").put("id", id).put("game", game)
                .put("difficulty", difficulty).put("score", score).put("at", at));
        } catch (Exception ignored) { }
    }

    synchronized void addPlay(long id, long at, int seconds) {
        try {
            add(new JSONObject().put("kind", "play").put("id", id).put("at", at).put("seconds", seconds));
        } catch (Exception ignored) { }
    }

    private void add(JSONObject item) {
        items.put(item);
        store();
    }

    synchronized int count() { return items.length(); }

    static String triple(JSONObject item) {
        return item.optString("kind") + ":" + item.optLong("id") + ":" + item.optLong("at");
    }

    /** {"key", "now", "items": [each with its "triple"]}, for the page to post to the site. */
    synchronized String pending(long now) {
        try {
            JSONArray out = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = new JSONObject(items.getJSONObject(i).toString());
                out.put(it.put("triple", triple(it)));
            }
            return new JSONObject().put("key", key == null ? JSONObject.NULL : key)
                .put("now", now).put("items", out).toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Removes an entry the page has uploaded. */
    synchronized void done(String triple) {
        for (int i = items.length() - 1; i >= 0; i--)
            if (triple(items.optJSONObject(i)).equals(triple)) items.remove(i);
        store();
    }

    synchronized boolean hasKey() { return key != null && !key.isEmpty(); }

    /** GET origin/api/app/key; a 200 answer {"key": "..."} is stored, anything else throws. */
    void fetchKey(String origin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(origin + "/api/app/key").openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        try {
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0 && bo.size() < 16384; ) bo.write(b, 0, n);
            }
            String k = new JSONObject(bo.toString("UTF-8")).getString("key");
            synchronized (this) { key = k; store(); }
        } finally {
            c.disconnect();
        }
    }

    private void store() {
        try {
            file.getParentFile().mkdirs();
            OfflineStore.write(file, new JSONObject()
                .put("key", key == null ? JSONObject.NULL : key).put("items", items).toString().getBytes("UTF-8"));
        } catch (Exception ignored) { }
    }
}
