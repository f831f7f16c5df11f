/*
 * Singleton validator that accepts every value, null included, so adding it to an AndValidator
 * never changes the result.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;

import java.util.Map;

import org.jetbrains.annotations.Contract;

public final class TrueValidator implements Validator {

    public final static Validator INSTANCE = new TrueValidator();

    @Contract(pure = true)
    private TrueValidator() {
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }
}
