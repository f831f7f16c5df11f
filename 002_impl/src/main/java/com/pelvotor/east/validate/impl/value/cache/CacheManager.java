/*
 * Hands out SimpleCache instances by key, creating each on the first request and reusing it after
 * that from a concurrent map. Without a cache path, each cache is an in-memory SimpleCacheImpl.
 * With a path, each is a TwoLevelCache backed by its own database in one shared BerkeleyDbManager.
 * All caches get the same weight limit and statistics setting. close releases their databases and
 * then the environment.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.pelvotor.east.validate.annotation.Nullable;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Contract;

public class CacheManager implements AutoCloseable {

    public static final long DEFAULT_MAXIMUM_WEIGHT = 100 * 1024 * 1024;

    private final long maximumWeight;

    private final boolean recordStats;

    private final Map<Object, SimpleCache> cacheMap = new ConcurrentHashMap<>();

    @Nullable
    private final BerkeleyDbManager manager;

    public CacheManager(long maximumWeight, boolean recordStats) {
        this(maximumWeight, recordStats, null);
    }

    public CacheManager(long maximumWeight, boolean recordStats, @Nullable Path cachePath) {
        // A zero or negative limit falls back to the default of 100 MiB, which is 104,857,600
        // weight units.
        this.maximumWeight = maximumWeight <= 0 ? DEFAULT_MAXIMUM_WEIGHT : maximumWeight;
        this.recordStats = recordStats;
        if (cachePath != null) {
            manager = new BerkeleyDbManager(cachePath);
        } else {
            manager = null;
        }
    }

    public SimpleCache getCache(@Nullable Object key) {
        if (key == null) {
            // A null key gets a new random UUID, so each such call makes a new cache that no later
            // call can find.
            key = UUID.randomUUID();
        }
        return cacheMap.computeIfAbsent(key, this::createCache);
    }

    @Contract("_ -> new")
    private SimpleCache createCache(Object key) {
        if (manager == null) {
            return new SimpleCacheImpl(maximumWeight, recordStats);
        } else {
            UUID uuid;
            // A UUID key names its database directly; any other key gets a random name, so the
            // name never depends on the key's string form.
            if (key instanceof UUID) {
                uuid = (UUID) key;
            } else {
                uuid = UUID.randomUUID();
            }
            BerkeleyDb db = manager.getDatabase(uuid.toString());
            return new TwoLevelCache(maximumWeight, recordStats, db);
        }
    }

    public Map<Object, SimpleCache> getCacheMap() {
        // Returns a snapshot; caches created later do not appear in it.
        return ImmutableMap.copyOf(cacheMap);
    }

    @Override
    public void close() {
        if (manager != null) {
            // When a manager is set, createCache made every cache as a TwoLevelCache, so this cast
            // holds.
            cacheMap.values().forEach(cache -> ((TwoLevelCache)cache).close());
            manager.close();
        }
    }

}
