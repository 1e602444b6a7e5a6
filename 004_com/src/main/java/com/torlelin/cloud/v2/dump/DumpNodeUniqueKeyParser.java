package com.torlelin.cloud.v2.dump;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Parses comma-joined unique keys into sets, reusing results through a shared access-ordered LRU
 * cache.
 */
class DumpNodeUniqueKeyParser {
    static final int MAX_SIZE = 8;
    private static final int CAPACITY = 16;
    private static final Lock lock = new ReentrantLock();

    // the cached sets should not be modified
    static final Map<String, Set<String>> cache = new LinkedHashMap<String, Set<String>>(CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Set<String>> eldest) {
            return size() > MAX_SIZE;
        }
    };

    /**
     * Parse and cache the `uniqueKeys`.
     * <p>
     * The parse result is kept in a small shared LRU cache.
     *
     * @param uniqueKeys the unique keys string value (not specified or empty string are allowed)
     * @return the parsed result
     */
    public static Set<String> parse(String uniqueKeys) {
        if (uniqueKeys == null || uniqueKeys.isEmpty()) return Collections.emptySet();
        // IMPORTANT: upon first get we implicitly put the result in the cache
        lock.lock();
        try {
            return cache.computeIfAbsent(uniqueKeys, DumpNodeUniqueKeyParser::split);
        } finally {
            lock.unlock();
        }
    }

    private static Set<String> split(String uniqueKeys) {
        Set<String> result = new HashSet<>();
        // String.split drops trailing empty strings but keeps inner ones, e.g. "a,,b" gives
        // {"a","","b"}.
        Collections.addAll(result, uniqueKeys.split(","));
        return result;
    }
}
