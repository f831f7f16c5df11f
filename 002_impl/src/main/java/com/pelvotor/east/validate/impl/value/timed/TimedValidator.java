/*
 * Wraps a validator to time it. When the context carries a map under TIMED_CONTEXT, each call's
 * duration is added to the TimedContext kept for the wrapped validator. Without that map, calls
 * pass straight through. Cache key, equality and text all follow the wrapped validator.
 */
package com.pelvotor.east.validate.impl.value.timed;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.DelegateValidator;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.cache.Cached;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.reflect.TypeLiteral;
import org.apache.commons.lang3.reflect.Typed;
import org.jetbrains.annotations.Contract;

/**
 * 耗时校验器
 * <p>
 * 用于统计校验器耗时
 */
public final class TimedValidator extends DelegateValidator implements Cached {
    /**
     * Captures the generic map type so that the context lookup is typed.
     */
    private static final Typed<Map<Validator, TimedContext>> TIMED_CONTEXT_TYPE = new TypeLiteral<>() {
    };

    public TimedValidator(Validator validator) {
        super(validator);
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        Map<Validator, TimedContext> map = context.get(ValidatorConstants.TIMED_CONTEXT, TIMED_CONTEXT_TYPE);
        if (map == null) return validator.validate(context, record, value);
        // The entry is keyed by the wrapped validator, not by this wrapper.
        TimedContext timedContext = map.computeIfAbsent(validator, key -> new TimedContext());
        // The timer closes even when validate throws, so failed runs are counted too.
        try (var __ = timedContext.start()) {
            return validator.validate(context, record, value);
        }
    }

    @Override
    public Object getCacheKey() {
        // Forwarding the inner key keeps the cache choice the same after timing is added. The
        // result is null when the inner validator is not Cached.
        if (validator instanceof Cached cached)
            return cached.getCacheKey();
        return null;
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimedValidator that = (TimedValidator) o;
        return validator.equals(that.validator);
    }

    @Override
    public int hashCode() {
        // Adding the class keeps this hash apart from the wrapped validator's own hash.
        return Objects.hash(TimedValidator.class, validator);
    }

    @Override
    public String toString() {
        return validator.toString();
    }
}
