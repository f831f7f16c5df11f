/*
 * Accepts a value only when it equals one of a fixed set of allowed values. Matching uses equals,
 * so the String "1" does not match the Integer 1. Equality and hashing follow the set's contents,
 * not its order, which lets the factory's cache share instances.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;

public final class EnumValidator implements Validator {
    private final ImmutableSet<?> validValues;

    @Contract(pure = true)
    public EnumValidator(Set<?> validValues) {
        // copyOf decouples the validator from the caller's set and throws NullPointerException if
        // the set holds a null.
        this.validValues = ImmutableSet.copyOf(validValues);
    }


    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // ImmutableSet.contains(null) returns false, so a null value is always rejected.
        return validValues.contains(value);
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnumValidator that = (EnumValidator) o;
        return validValues.equals(that.validValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validValues);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("validValues", validValues)
                .toString();
    }
}
