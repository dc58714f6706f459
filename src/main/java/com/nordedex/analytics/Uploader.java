package com.nordedex.analytics;

import java.io.IOException;

/**
 * Drains the queue to the server as gzipped JSON batches, with exponential backoff
 * on failures.
 */
final class Uploader {

    enum Result { DONE, FAILED, BACKOFF }

    static final long BACKOFF_BASE_MS = 5_000;
    static final long BACKOFF_MAX_MS = 5 * 60_000;

    private final EventQueue queue;
    private final Transport transport;
    private final String url;
    private final String appKey;
    private final Clock clock;
    private final Logger log;

    private int failures;
    private long backoffUntil;

    Uploader(EventQueue queue, Transport transport, String url, String appKey,
             Clock clock, Logger log) {
        this.queue = queue;
        this.transport = transport;
        this.url = url;
        this.appKey = appKey;
        this.clock = clock;
        this.log = log;
    }

    /** base * 2^(failures-1), capped. */
    static long backoffDelay(int failures) {
        if (failures <= 0) return 0;
        long delay = BACKOFF_BASE_MS;
        // Doubling stops once the cap is reached, so a large failure count cannot overflow. For
        // example, 1 failure gives 5000 ms, 3 give 20000 ms, and 7 would give 320000 ms, which is
        // capped at 300000.
        for (int i = 1; i < failures && delay < BACKOFF_MAX_MS; i++) {
            delay *= 2;
        }
        return Math.min(delay, BACKOFF_MAX_MS);
    }

    int failures() {
        return failures;
    }

    long backoffRemaining() {
        // Clamped so an expired window reads as 0.
        return Math.max(0, backoffUntil - clock.elapsed());
    }

    /**
     * Uploads batches until the queue drains, a request fails, or backoff is active.
     *
     * @param force ignore the backoff window
     */
    Result flush(boolean force) {
        // Forcing skips only this check; a failure during a forced flush still extends the
        // backoff.
        if (!force && backoffRemaining() > 0) {
            return Result.BACKOFF;
        }
        while (true) {
            EventQueue.Batch batch = queue.nextBatch(100, 524288);
            if (batch == null) {
                return Result.DONE;
            }
            if (batch.context == null) {
                // Drop batches without a context rather than wedge the queue.
                queue.remove(batch);
                continue;
            }

            byte[] body;
            int status;
            try {
                body = Payload.gzip(Payload.json(appKey, batch.context, batch.events()));
                // Halve the batch until it fits the soft size target.
                while (body.length > 61440 && batch.entries.size() > 1) {
                    batch = batch.head(batch.entries.size() / 2);
                    body = Payload.gzip(Payload.json(appKey, batch.context, batch.events()));
                }
                if (body.length > 65536) {
                    // A single event too large - can never be uploaded.
                    queue.remove(batch);
                    log.w("upload: single event too large (" + body.length
                            + " bytes gzipped), dropped");
                    continue;
                }
                status = transport.post(url, body);
            } catch (IOException e) {
                onFailure("network error: " + e);
                return Result.FAILED;
            }

            if (status >= 200 && status < 300) {
                queue.remove(batch);
                // A success clears all backoff state, so the next failure starts again at the base
                // delay.
                failures = 0;
                backoffUntil = 0;
                log.d("upload: sent " + batch.entries.size() + " event(s), sid="
                        + batch.context.sid());
                continue;
            }
            if (status >= 300 && status < 400) {
                // Redirects are not followed; back off for the maximum delay and log why.
                failures++;
                // Uses the fixed maximum rather than backoffDelay, but the failure still counts
                // toward later delays.
                backoffUntil = clock.elapsed() + BACKOFF_MAX_MS;
                log.e("upload: server redirected (HTTP " + status + "), check server url"
                        + " (http -> https?); retry in " + BACKOFF_MAX_MS + " ms", null);
                return Result.FAILED;
            }
            // Dropping a batch leaves failures and the backoff window unchanged.
            if (status == 400 || status == 413 || status == 422) {
                queue.remove(batch); // permanent failure - the server will never accept it
                log.w("upload: HTTP " + status + ", dropped " + batch.entries.size() + " event(s)");
                continue;
            }
            // Any other status: back off and retry
            onFailure("HTTP " + status);
            return Result.FAILED;
        }
    }

    private void onFailure(String reason) {
        failures++;
        long delay = backoffDelay(failures);
        backoffUntil = clock.elapsed() + delay;
        log.w("upload failed (" + reason + "), retry in " + delay + " ms");
    }
}
