/*
 * Counts failed attempts per key and id pair inside a five-minute window and refuses further
 * attempts once ten have been recorded. Callers run check before an attempt, recordFailure on each
 * failure and reset on success, and all three share one in-memory map keyed by key, a colon, then
 * id.
 */
package com.caldabex.security;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class RateLimiterService {

    private static final long WINDOW_MS = 5 * 60 * 1000L;
    private static final int MAX_FAILURES = 10;

    private final ConcurrentHashMap<String, Entry> store = new ConcurrentHashMap<>();

    /**
     * Never adds an entry, so a pair with no recorded failures always passes; a window older than
     * five minutes is zeroed here so a lockout lifts by itself.
     */
    public void check(String key, String id) {
        String k = key + ":" + id;
        Entry e = store.get(k);
        long now = System.currentTimeMillis();
        if (e != null) {
            if (now - e.windowStart > WINDOW_MS) {
                e.failures = 0;
                e.windowStart = now;
            }
            // After ten recorded failures the next check throws "rate", until the window expires
            // or reset is called.
            if (e.failures >= MAX_FAILURES) {
                throw new IllegalArgumentException("rate");
            }
        }
    }

    public void recordFailure(String key, String id) {
        String k = key + ":" + id;
        long now = System.currentTimeMillis();
        // compute updates the entry atomically per key, so concurrent failures for the same pair
        // all count.
        store.compute(k, (kk, e) -> {
            if (e == null) {
                e = new Entry();
            }
            if (now - e.windowStart > WINDOW_MS) {
                e.windowStart = now;
                e.failures = 0;
            }
            e.failures += 1;
            return e;
        });
    }

    public void reset(String key, String id) {
        store.remove(key + ":" + id);
    }

    static class Entry {
        volatile int failures = 0;
        volatile long windowStart = System.currentTimeMillis();
    }
}
