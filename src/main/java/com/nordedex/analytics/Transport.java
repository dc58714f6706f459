/*
 * Sends an already gzipped JSON body with one blocking HTTP POST and returns the status code. Http
 * opens a new connection per call, applies the constructor timeout to both connect and read,
 * writes the body, drains the response and disconnects in a finally block.
 */
package com.nordedex.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP transport abstraction with a single POST method.
 */
interface Transport {

    /**
     * POSTs the gzipped body synchronously on the calling thread.
     *
     * @return the HTTP status code.
     * @throws IOException on network errors.
     */
    int post(String url, byte[] gzipBody) throws IOException;

    /**
     * Default implementation based on HttpURLConnection.
     */
    final class Http implements Transport {

        private final int timeoutMs;
        private final String userAgent;

        Http(int timeoutMs, String userAgent) {
            this.timeoutMs = timeoutMs;
            this.userAgent = userAgent;
        }

        public int post(String url, byte[] body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setRequestMethod("POST");
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                c.setDoOutput(true);
                c.setUseCaches(false);
                // Redirects are not followed, so a 3xx status is returned to the caller as is.
                c.setInstanceFollowRedirects(false);
                // Fixed-length mode requires exactly body.length bytes to be written, which holds
                // because the whole array is written once below.
                c.setFixedLengthStreamingMode(body.length);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Content-Encoding", "gzip");
                if (userAgent != null) {
                    c.setRequestProperty("User-Agent", userAgent);
                }
                OutputStream os = c.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
                // Codes of 400 and above are read from the error stream, because getInputStream
                // throws for those statuses.
                int code = c.getResponseCode();
                // Read and discard the response body.
                drain(code >= 400 ? c.getErrorStream() : c.getInputStream());
                return code;
            } finally {
                c.disconnect();
            }
        }

        /**
         * A null stream, which getErrorStream can return, is ignored. Read errors are swallowed
         * and the stream is always closed.
         */
        private static void drain(InputStream in) {
            if (in == null) return;
            try {
                byte[] buf = new byte[512];
                while (in.read(buf) != -1) {
                    // discard
                }
            } catch (IOException ignored) {
                // the response body is not needed
            } finally {
                EventQueue.closeQuietly(in);
            }
        }
    }
}
