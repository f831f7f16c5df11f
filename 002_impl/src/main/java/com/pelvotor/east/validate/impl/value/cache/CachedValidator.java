/*
 * Wraps another validator and remembers its results for string values in a SimpleCache keyed by
 * the value. On a miss, the wrapped validator runs with the current context and record, and its
 * answer is stored. On a hit it is skipped, so the first answer for a value is reused even when a
 * later call has a different context or record.
 */
package com.pelvotor.east.validate.impl.value.cache;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.DelegateValidator;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;

/**
 * A validator delegation with cache.
 */
public final class CachedValidator extends DelegateValidator {

    private final SimpleCache cache;

    public CachedValidator(Validator validator, SimpleCache cache) {
        super(validator);
        this.cache = cache;
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // Any value that is not a String, null included, gives false without touching the cache or
        // the wrapped validator.
        return value instanceof String
                && cache.get((String) value, key -> validator.validate(context, record, key));
    }

    @Contract(value = "null -> false", pure = true)
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CachedValidator that = (CachedValidator) o;
        // Two instances are equal only if they share an equal cache and an equal wrapped
        // validator.
        return cache.equals(that.cache) && validator.equals(that.validator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cache, validator);
    }

    @Override
    public String toString() {
        // The cache is left out of this text, although it counts in equals and hashCode.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("validator", validator)
                .toString();
    }
}
