/*
 * Combines validators with logical AND: validate asks each in list order and returns false at the
 * first refusal, so later validators are not called. An empty list accepts every value. Equality,
 * hash code and string form all come from the copied list, so two instances built from equal lists
 * in the same order are equal.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;

public final class AndValidator implements Validator {
    private final ImmutableList<Validator> validators;

    public AndValidator(List<Validator> validators) {
        // copyOf snapshots the argument, so later changes to it have no effect, and throws
        // NullPointerException on a null element.
        this.validators = ImmutableList.copyOf(validators);
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        for (Validator validator : validators) {
            if (!validator.validate(context, record, value)) {
                return false;
            }
        }
        return true;
    }

    @Contract(pure = true)
    public List<Validator> getValidators() {
        return Collections.unmodifiableList(validators);
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AndValidator that = (AndValidator) o;
        return validators.equals(that.validators);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validators);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("validators", validators)
                .toString();
    }
}
