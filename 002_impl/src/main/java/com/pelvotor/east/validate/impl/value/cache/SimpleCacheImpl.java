/*
 * Keeps cached booleans in a bounded in-memory Caffeine cache. The static caffeine builder is also
 * used by TwoLevelCache, so both apply the same weight limit and statistics option.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Objects;
import java.util.function.Function;

public class SimpleCacheImpl implements SimpleCache {

    private final Cache<String, Boolean> cache;

    public SimpleCacheImpl(long maximumWeight, boolean recordStats) {
        cache = caffeine(maximumWeight, recordStats).build();
    }

    static Caffeine<String, Boolean> caffeine(long maximumWeight, boolean recordStats) {
        Caffeine<String, Boolean> caffeine = Caffeine.newBuilder()
                .maximumWeight(maximumWeight)
                .weigher((String k, Boolean v) -> k.length() + 1);
        if (recordStats) {
            caffeine.recordStats();
        }
        return caffeine;
    }

    @Override
    public boolean get(String key, Function<String, Boolean> loader) {
        // If the loader returns null, Caffeine stores nothing and returns null, and requireNonNull
        // then throws NullPointerException.
        return Objects.requireNonNull(cache.get(key, loader));
    }

    @Override
    public void put(String key, boolean exists) {
        cache.put(key, exists);
    }

    @Override
    public CacheStats stats() {
        return cache.stats();
    }
}
