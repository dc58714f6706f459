package com.nordedex.analytics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Durable, persistent FIFO of events. Each event is stored with the session-context
 * id it was recorded under; a session's attributes are written once (as a small
 * {@code ctx} line) instead of on every event. Backed by a JSONL file: adding an event
 * appends its line, and the file is rewritten when events are trimmed, removed, or
 * when the loaded file needs repair.
 */
final class EventQueue {

    /** An event larger than this is sent in a batch on its own. */
    static final int BIG_EVENT_BYTES = 4096;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    static final class Entry {
        final long seq;
        final String ctxId;
        final AppEvent event;
        final int bytes; // serialized size after fitting the event

        Entry(long seq, String ctxId, AppEvent event) {
            this.seq = seq;
            this.ctxId = ctxId;
            this.event = event;
            // Every entry, added or replayed, is fitted to 49152 bytes (48 KiB). bytes holds the
            // result used for batch sizing.
            this.bytes = event.fit(49152);
        }
    }

    /** Events sharing one session context. */
    static final class Batch {
        final SessionContext context;
        final List<Entry> entries;

        Batch(SessionContext context, List<Entry> entries) {
            this.context = context;
            this.entries = entries;
        }

        List<AppEvent> events() {
            List<AppEvent> out = new ArrayList<AppEvent>(entries.size());
            for (Entry e : entries) {
                out.add(e.event);
            }
            return out;
        }

        /** The first {@code n} entries as a new batch. */
        Batch head(int n) {
            // Copies the sublist so the new batch does not share a view of this one. n must be
            // between 0 and the entry count.
            return new Batch(context, new ArrayList<Entry>(entries.subList(0, n)));
        }
    }

    private final File file;
    private final int capacity;
    private final Logger log;

    private final LinkedList<Entry> entries = new LinkedList<Entry>();
    private final Map<String, SessionContext> contexts = new HashMap<String, SessionContext>();
    /** Context ids already persisted to disk. */
    private final Set<String> written = new HashSet<String>();
    /**
     * Sequence numbers live in memory only. load renumbers from 1 and ignores the stored i, so
     * seqs match only entries of this queue instance.
     */
    private long nextSeq = 1;
    private int dropped;
    private boolean loaded;
    /** The last append failed and may have left a torn line at the end of the file. */
    private boolean torn;

    EventQueue(File file, int capacity, Logger log) {
        this.file = file;
        this.capacity = capacity;
        this.log = log;
    }

    /** Ensures the on-disk log has been replayed. Idempotent. */
    synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        load();
    }

    synchronized int size() {
        ensureLoaded();
        return entries.size();
    }

    synchronized int droppedCount() {
        return dropped;
    }

    synchronized void add(SessionContext ctx, AppEvent event) {
        ensureLoaded();
        contexts.put(ctx.id, ctx);
        Entry entry = new Entry(nextSeq++, ctx.id, event);
        entries.addLast(entry);
        if (entries.size() > capacity) {
            // Over capacity: drop the oldest and rewrite the log wholesale.
            while (entries.size() > capacity) {
                entries.removeFirst();
                dropped++;
            }
            rewrite();
        } else {
            StringBuilder sb = new StringBuilder(512);
            // A context line must come before the first entry of its id, since load treats an
            // entry whose context is not yet known as an orphan.
            if (!written.contains(ctx.id)) {
                sb.append(contextLine(ctx)).append('\n');
            }
            sb.append(entryLine(entry)).append('\n');
            // The id is marked written only if the append succeeded, so after a failed append the
            // next event re-emits the context line.
            if (append(sb.toString())) {
                written.add(ctx.id);
            }
        }
    }

    /**
     * Peeks (does not remove) up to {@code limit} events for the oldest session context.
     * Events too big to embed are emitted alone, so one oversized event never blocks
     * the rest. Call {@link #remove(Batch)} after a successful upload.
     */
    synchronized Batch nextBatch(int limit) {
        return nextBatch(limit, Integer.MAX_VALUE);
    }

    /**
     * As {@link #nextBatch(int)}, but also caps total serialized bytes so a request
     * body can stay under a size limit. Always takes at least one entry (if that
     * entry alone exceeds the cap, it is sent by itself).
     */
    synchronized Batch nextBatch(int limit, int maxBytes) {
        ensureLoaded();
        if (entries.isEmpty()) {
            return null;
        }
        // The batch is for the oldest entry's context. Later entries with that id are picked up
        // even when other contexts' entries sit between them, so uploads need not follow global
        // queue order.
        String ctxId = entries.getFirst().ctxId;
        SessionContext ctx = contexts.get(ctxId);
        List<Entry> batch = new ArrayList<Entry>();
        // The budget starts with the context's serialized size. Example: maxBytes 10000, a
        // 200-byte context and 3000-byte entries give 3200, 6200, 9200; the next would reach
        // 12200, so three entries are taken.
        long used = ctx == null ? 0 : Json.write(ctx.fields()).getBytes(UTF8).length;
        for (Entry e : entries) {
            if (!e.ctxId.equals(ctxId)) {
                continue; // other sessions' events go in later batches
            }
            // A big entry (over 4096 bytes) is taken only as the first of a batch and then ends
            // it.
            boolean big = e.bytes > BIG_EVENT_BYTES;
            if (!batch.isEmpty()) {
                // stop at the byte cap, and never add a big event to a non-empty batch
                if (big || used + e.bytes > maxBytes) {
                    break;
                }
            }
            batch.add(e);
            used += e.bytes;
            // A limit below 1 still yields one entry, because this check comes after the add.
            if (big || batch.size() >= limit) {
                break;
            }
        }
        return new Batch(ctx, batch);
    }

    /** Deletes the events of a successfully uploaded batch. */
    synchronized void remove(Batch batch) {
        ensureLoaded();
        // O(n): collect the uploaded seqs once, then remove by membership.
        Set<Long> seqs = new HashSet<Long>();
        for (Entry e : batch.entries) {
            seqs.add(e.seq);
        }
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (seqs.contains(it.next().seq)) {
                it.remove();
            }
        }
        // Rewrites even when no seq matched, which also prunes contexts left without entries.
        rewrite();
    }

    synchronized void clear() {
        // Marked loaded so the file deleted below is never replayed later. dropped is not reset.
        loaded = true;
        entries.clear();
        contexts.clear();
        written.clear();
        if (file.exists() && !file.delete()) {
            log.w("queue: delete failed");
        }
    }

    private static String contextLine(SessionContext ctx) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("c", ctx.id);
        root.put("v", ctx.fields());
        return Json.write(root);
    }

    private static String entryLine(Entry e) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("i", e.seq);
        root.put("c", e.ctxId);
        root.put("e", e.event.toMap());
        return Json.write(root);
    }

    /** Replays the log. Must be called with the lock held. */
    private void load() {
        if (!file.exists()) {
            return;
        }
        boolean dirty = false;
        int corrupt = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                try {
                    Map<String, Object> root = Json.parseObject(line);
                    Object cid = root.get("c");
                    // Every line needs a string c. A line with a map v is a context line;
                    // otherwise it must be an entry whose context appeared earlier.
                    if (!(cid instanceof String)) {
                        throw new IllegalArgumentException("no ctx id");
                    }
                    if (root.get("v") instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> v = (Map<String, Object>) root.get("v");
                        contexts.put((String) cid, new SessionContext((String) cid, v));
                    } else if (root.get("e") instanceof Map && contexts.containsKey(cid)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> em = (Map<String, Object>) root.get("e");
                        entries.addLast(new Entry(nextSeq++, (String) cid, AppEvent.fromMap(em)));
                    } else {
                        throw new IllegalArgumentException("orphan line");
                    }
                } catch (RuntimeException e) {
                    corrupt++; // skip the bad line, keep replaying
                }
            }
        } catch (IOException e) {
            log.w("queue: load failed: " + e);
            // A read error keeps what was replayed so far and forces it to be rewritten.
            corrupt++;
        } finally {
            closeQuietly(reader);
        }
        // A log longer than capacity is trimmed from the oldest end, and the drops are counted.
        if (entries.size() > capacity) {
            while (entries.size() > capacity) {
                entries.removeFirst();
                dropped++;
            }
            dirty = true;
        }
        if (corrupt > 0) {
            log.w("queue: skipped " + corrupt + " corrupt line(s)");
        }
        // a file the last append truncated (or trimmed) is rewritten; otherwise queued
        // sessions are already on disk
        if (corrupt > 0 || dirty || !endsWithNewline(file)) {
            rewrite();
        } else {
            // With no rewrite, every loaded context line is already in the file, so marking them
            // prevents appending them again.
            written.addAll(contexts.keySet());
        }
        log.d("queue: loaded " + entries.size() + " event(s)");
    }

    /** True if the file is empty or its last byte is a newline (an intact append). */
    private static boolean endsWithNewline(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            // An empty file counts as intact.
            if (len == 0) {
                return true;
            }
            raf.seek(len - 1);
            return raf.read() == '\n';
        } catch (IOException e) {
            return false; // unreadable: rewrite for safety
        } finally {
            closeQuietly(raf);
        }
    }

    /** Atomically rewrites the log from current state. Must be called with the lock held. */
    private void rewrite() {
        Set<String> liveCtx = new HashSet<String>();
        for (Entry e : entries) {
            liveCtx.add(e.ctxId);
        }
        // Contexts with no remaining entries are forgotten. written is cleared first, so after a
        // failed rewrite the next append re-emits its context line.
        contexts.keySet().retainAll(liveCtx);
        written.clear();

        // An empty queue deletes the file instead of writing an empty one.
        if (entries.isEmpty()) {
            if (file.exists() && !file.delete()) {
                log.w("queue: delete failed");
            }
            return;
        }
        StringBuilder sb = new StringBuilder(entries.size() * 256);
        Set<String> seen = new HashSet<String>();
        for (Entry e : entries) {
            if (seen.add(e.ctxId)) {
                SessionContext ctx = contexts.get(e.ctxId);
                if (ctx != null) {
                    sb.append(contextLine(ctx)).append('\n');
                }
            }
            sb.append(entryLine(e)).append('\n');
        }
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(tmp, false);
            out.write(sb.toString().getBytes(UTF8));
            out.getFD().sync(); // durable before we drop the old log for it
            out.close();
            out = null;
            // If rename cannot replace the existing log, the log is deleted and the rename retried
            // once.
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("rename failed");
                }
            }
            // Contexts are marked as persisted only after the new file is in place.
            written.addAll(seen);
        } catch (IOException e) {
            log.w("queue: rewrite failed: " + e);
        } finally {
            closeQuietly(out);
        }
    }

    /** Appends {@code line} to the log. Returns false if an I/O error occurred. */
    private boolean append(String line) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Appends are not synced, unlike rewrite. A torn last line fails to parse on the next
            // load and triggers a rewrite.
            // A tail torn by a failed append is ended first, so this line is not glued onto it.
            if (torn) line = "\n" + line;
            out = new FileOutputStream(file, true);
            out.write(line.getBytes(UTF8));
            torn = false;
            return true;
        } catch (IOException e) {
            torn = true;
            log.w("queue: append failed: " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // best effort close
        }
    }
}
