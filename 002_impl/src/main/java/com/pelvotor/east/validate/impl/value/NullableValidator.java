/*
 * Makes the wrapped validator optional: null or the empty string is accepted without calling it,
 * and any other value is handed to it. Example: "" returns true, while "x" returns whatever the
 * wrapped validator says.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;

public final class NullableValidator extends DelegateValidator {

    public NullableValidator(Validator validator) {
        super(validator);
    }

    @Override
    @Contract("_, _, null -> true")
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        if (value == null || "".equals(value)) {
            return true;
        }
        return validator.validate(context, record, value);
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NullableValidator that = (NullableValidator) o;
        return validator.equals(that.validator);
    }

    @Override
    public int hashCode() {
        // Including the class object makes the hash differ from Objects.hash of the wrapped
        // validator alone.
        return Objects.hash(NullableValidator.class, validator);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("validator", validator)
                .toString();
    }
}
