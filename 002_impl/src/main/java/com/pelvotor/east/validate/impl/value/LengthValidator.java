/*
 * Accepts only String values whose length in UTF-16 chars equals the configured number exactly;
 * null and non-string values always fail.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;

public final class LengthValidator implements Validator {

    private final int length;

    @Contract(pure = true)
    public LengthValidator(int length) {
        this.length = length;
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // Example: length 3 accepts "abc" and rejects "ab", "abcd" and the Integer 123; a
        // character outside the Basic Multilingual Plane counts as two.
        return value instanceof String && ((String) value).length() == length;
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LengthValidator that = (LengthValidator) o;
        // Equality depends only on the length, matching how the factory caches instances.
        return length == that.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(length);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("length", length)
                .toString();
    }
}
