/*
 * Supplies a Validator for a table name and a column name.
 */
package com.pelvotor.east.validate.impl.value.exists;

import com.pelvotor.east.validate.api.Validator;

public interface ExistsValidatorFactory {

    Validator build(String table, String column);

}
