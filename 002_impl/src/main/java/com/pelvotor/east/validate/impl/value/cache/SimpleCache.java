/*
 * Caches a boolean per string key, fills misses through a loader, and reports hit statistics. The
 * one-argument put records a key as present, meaning true.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.function.Function;

public interface SimpleCache {

    boolean get(String key, Function<String, Boolean> loader);

    void put(String key, boolean exists);

    default void put(String key) {
        put(key, true);
    }

    CacheStats stats();

}
