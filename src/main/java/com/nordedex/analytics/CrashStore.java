package com.nordedex.analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Durable crash/ANR backup. Each crash is written synchronously as one small file,
 * with the same {@code c}/{@code v} context the queue uses. Pending files are later
 * folded into the queue and then deleted.
 */
final class CrashStore {

    private static final String PREFIX = "crash-";
    private static final String SUFFIX = ".json";
    private static final String IMPORTING = ".importing";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File dir;
    private final Logger log;

    CrashStore(File dir, Logger log) {
        this.dir = dir; this.log = log;
    }

    /** Sync, atomic write of one crash. Returns true if it is durably on disk. */
    boolean write(SessionContext ctx, AppEvent event) {
        // Uses the same c/v layout as the queue's context line, plus the event under e, so import
        // needs no separate context lookup.
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("c", ctx.id);
        root.put("v", ctx.fields());
        root.put("e", event.toMap());
        // For example, ts 1000 gives crash-1000-<hex nanoTime>.json. The nanoTime suffix keeps two
        // crashes in the same millisecond from sharing a name.
        String name = PREFIX + event.ts + "-" + Long.toHexString(System.nanoTime()) + SUFFIX;
        return writeAtomic(new File(dir, name), Json.write(root));
    }

    /** Saves the latest session context. */
    void saveLastContext(SessionContext ctx) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("c", ctx.id);
        root.put("v", ctx.fields());
        writeAtomic(new File(dir, "last-context.json"), Json.write(root));
    }

    /** The last saved context, or null. */
    SessionContext loadLastContext() {
        try {
            Map<String, Object> root = Json.parseObject(read(new File(dir, "last-context.json")));
            // Both fields must have the expected types; anything else counts as no saved context.
            if (root.get("c") instanceof String && root.get("v") instanceof Map) {
                return new SessionContext((String) root.get("c"), (Map<String, Object>) root.get("v"));
            }
        } catch (Exception ignored) {
            // missing or corrupt: treat as no saved context
        }
        return null;
    }

    /**
     * Moves every pending crash file into {@code queue} (with its embedded context),
     * then deletes it. Returns the number imported.
     */
    int importInto(EventQueue queue) {
        // Returns 0 when the directory is missing or cannot be listed.
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int imported = 0;
        Arrays.sort(files); // oldest first by name (timestamp prefix)
        for (File f : files) {
            String name = f.getName();
            if (!name.startsWith(PREFIX)) {
                continue;
            }
            if (name.endsWith(SUFFIX + IMPORTING)) {
                // a prior run already imported this; finish the delete
                if (!f.delete()) {
                    log.w("crash: delete failed " + name);
                }
                continue;
            }
            if (!name.endsWith(SUFFIX)) {
                continue;
            }
            // rename before reading/adding so a later run drops it instead of importing it twice
            File importing = new File(dir, name + IMPORTING);
            // If the marker rename fails, the file is deleted unread, so that crash is dropped
            // rather than possibly imported twice.
            if (!f.renameTo(importing)) {
                log.w("crash: rename failed, skip " + name);
                if (!f.delete()) {
                    log.w("crash: delete failed " + name);
                }
                continue;
            }
            try {
                Map<String, Object> root = Json.parseObject(read(importing));
                queue.add(new SessionContext((String) root.get("c"),
                        (Map<String, Object>) root.get("v")),
                        AppEvent.fromMap((Map<String, Object>) root.get("e")));
                imported++;
            } catch (Exception e) {
                log.w("crash: drop corrupt file " + name + ": " + e);
            }
            // Deleted whether or not the import succeeded. If this delete fails, the .importing
            // name makes the next run delete it without reading it.
            if (!importing.delete()) {
                log.w("crash: delete failed " + importing.getName());
            }
        }
        return imported;
    }

    /** Removes all pending files. */
    void clearPending() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Matches crash files, their .importing markers and leftover .tmp files;
            // last-context.json is kept.
            if (f.getName().startsWith(PREFIX)) {
                f.delete();
            }
        }
    }

    private boolean writeAtomic(File target, String content) {
        // The temp file sits beside the target so the rename stays within one directory.
        File tmp = new File(target.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(tmp, false);
            out.write(content.getBytes(UTF8));
            out.getFD().sync(); // durable: this is the crash-fallback path
            out.close();
            out = null;
            // If rename cannot replace an existing target, the target is deleted and the rename
            // retried once. Between the two steps the target is briefly absent.
            if (!tmp.renameTo(target)) {
                target.delete();
                if (!tmp.renameTo(target)) {
                    throw new IOException("rename failed");
                }
            }
            return true;
        } catch (IOException e) {
            log.w("crash: write failed: " + e);
            return false;
        } finally {
            EventQueue.closeQuietly(out);
        }
    }

    private static String read(File f) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), UTF8));
        try {
            StringBuilder b = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) != -1) {
                b.append(buf, 0, n);
            }
            return b.toString();
        } finally {
            r.close();
        }
    }
}
