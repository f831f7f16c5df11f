/*
 * Singleton validator that rejects null and the empty string; any other value passes, including
 * whitespace-only strings.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.google.common.base.MoreObjects;

import java.util.Map;

import org.jetbrains.annotations.Contract;

public final class NonNullValidator implements Validator {

    public static final Validator INSTANCE = new NonNullValidator();

    @Contract(pure = true)
    private NonNullValidator() {
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // "".equals is false for any non-String, so only an empty String is caught here.
        return value != null && !"".equals(value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }
}
