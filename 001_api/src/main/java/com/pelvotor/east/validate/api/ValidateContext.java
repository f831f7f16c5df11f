/*
 * Exposes the batch, optional partition and table under validation, plus a keyed lookup of further
 * values.
 */
package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

import org.apache.commons.lang3.reflect.Typed;

/**
 * 名称：ValidateContext.java<br>
 * 描述：

 */
public interface ValidateContext {

    String getBatchId();

    @Nullable
    String getPartitionId();

    String getTable();

    @Nullable
    Object get(final String key);

    @Nullable
    default <T> T get(final String key, final Class<T> clazz) {
        // clazz.cast throws ClassCastException when the stored value has another type, and a null
        // value passes through as null.
        return clazz.cast(get(key));
    }

    @SuppressWarnings("TypeParameterUnusedInFormals")
    @Nullable
    default <T> T get(final String key, final Typed<T> type) {
        // Unchecked cast: the Typed argument is not consulted, so a mismatch shows up only where
        // the caller uses the result.
        return (T) get(key);
    }

}
