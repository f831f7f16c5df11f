/*
 * Chooses between two validators per call, based on whether the context carries a partition id.
 * With none, the general validator decides; otherwise the partition validator does, so exactly one
 * of the two runs for each value. Equality and hashing depend on both in their positions, so
 * swapping them gives an unequal validator.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;

public final class PartitionValidator implements Validator {

    private final Validator validator;
    private final Validator partitionValidator;

    @Contract(pure = true)
    public PartitionValidator(Validator validator, Validator partitionValidator) {
        this.validator = validator;
        this.partitionValidator = partitionValidator;
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // Only a null id selects the general validator; any non-null id selects the partition one,
        // whatever its value.
        if (context.getPartitionId() == null) {
            return validator.validate(context, record, value);
        }
        return partitionValidator.validate(context, record, value);
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PartitionValidator that = (PartitionValidator) o;
        return validator.equals(that.validator) && partitionValidator.equals(that.partitionValidator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validator, partitionValidator);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("validator", validator)
                .add("partitionValidator", partitionValidator)
                .toString();
    }
}
