/*
 * Puts an in-memory Caffeine cache in front of a BerkeleyDb store. On a memory miss the disk store
 * is read first, and the loader runs only when disk has nothing. Entries dropped from memory are
 * written to disk by the removal listener. close releases only the disk store.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Objects;
import java.util.function.Function;

public class TwoLevelCache implements SimpleCache, AutoCloseable {

    private final Cache<String, Boolean> cache;

    private final BerkeleyDb db;

    public TwoLevelCache(long maximumWeight, boolean recordStats, BerkeleyDb db) {
        this.db = db;
        cache = SimpleCacheImpl.caffeine(maximumWeight, recordStats)
                .removalListener(this::onRemoval)
                .build();
    }

    @Override
    public boolean get(String key, Function<String, Boolean> loader) {
        // Memory hits return at once; the weight limit and statistics setting come from the same
        // builder as SimpleCacheImpl.
        return Objects.requireNonNull(cache.get(key, k -> load(k, loader)));
    }

    @Override
    public void put(String key, boolean exists) {
        cache.put(key, exists);
    }

    private Boolean load(String key, Function<String, Boolean> loader) {
        // A key that was evicted as true comes back as true from disk without calling the loader;
        // it then lives in memory again and also stays on disk.
        Boolean value = db.get(key);
        if (value == null) {
            value = loader.apply(key);
        }
        return value;
    }

    private void onRemoval(String key, Boolean value, RemovalCause cause) {
        // Entries leaving the memory cache other than by explicit removal are kept on disk.
        if (cause != RemovalCause.EXPLICIT) {
            // Caffeine runs removal listeners asynchronously by default, so this disk write may
            // finish some time after the eviction.
            db.put(key, value);
        }
    }

    @Override
    public CacheStats stats() {
        return cache.stats();
    }

    @Override
    public void close() {
        db.close();
    }
}
