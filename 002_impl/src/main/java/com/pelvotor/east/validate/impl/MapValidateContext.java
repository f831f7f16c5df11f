/*
 * Holds the batch id, optional partition id and table name for one validation run, plus a
 * read-only map of extra values that get looks up by key. Instances come only from the two of
 * factories, because the constructor is private.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MapValidateContext implements ValidateContext {

    private final String batchId;

    @Nullable
    private final String partitionId;

    private final String table;

    /**
     * Never null: it is either the empty map or an immutable copy, so later changes to the
     * caller's map are not seen here.
     */
    private final Map<String, Object> map;

    @Contract("_, _, _ -> new")
    public static ValidateContext of(String batchId, @Nullable String partitionId, String table) {
        return new MapValidateContext(batchId, partitionId, table, Collections.emptyMap());
    }

    @Contract("_, _, _, _ -> new")
    public static ValidateContext of(String batchId, @Nullable String partitionId, String table, Map<String, ?> map) {
        // ImmutableMap.copyOf throws on null keys or values, so the map passed in must hold
        // neither.
        return new MapValidateContext(batchId, partitionId, table, ImmutableMap.copyOf(map));
    }

    @Contract(pure = true)
    private MapValidateContext(String batchId, @Nullable String partitionId, String table, Map<String, Object> map) {
        this.batchId = batchId;
        this.partitionId = partitionId;
        this.table = table;
        this.map = map;
    }

    @Override
    public String getBatchId() {
        return batchId;
    }

    @Nullable
    @Override
    public String getPartitionId() {
        return partitionId;
    }

    public String getTable() {
        return table;
    }

    public Object get(@NotNull String key) {
        // Returns null for an absent key.
        return map.get(key);
    }

}
