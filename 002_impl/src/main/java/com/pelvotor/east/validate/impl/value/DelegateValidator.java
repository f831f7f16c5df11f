/*
 * Base for validators that wrap exactly one other validator, exposed through a protected field so
 * subclasses call it from their own validate.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.api.Validator;

import org.jetbrains.annotations.Contract;

public abstract class DelegateValidator implements Validator {
    protected final Validator validator;

    @Contract(pure = true)
    protected DelegateValidator(Validator validator) {
        this.validator = validator;
    }

    public Validator getValidator() {
        return validator;
    }
}
