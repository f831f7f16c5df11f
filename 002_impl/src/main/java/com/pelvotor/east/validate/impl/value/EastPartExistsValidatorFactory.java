/*
 * Spring component that creates EastJdbcExistsValidator instances for entity and field pairs and
 * hands each one the shared ValidateJdbcHelper. The base factory receives the set of supported
 * entities, and for each accepted pair it calls buildInternal.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.data.qc.impl.ValidateJdbcHelper;
import com.pelvotor.data.qc.impl.value.exists.AbstractPartExistsValidatorFactory;
import com.pelvotor.east.validate.impl.EastValidatorConstants;

import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EastPartExistsValidatorFactory extends AbstractPartExistsValidatorFactory<EastJdbcExistsValidator> {


    private final ValidateJdbcHelper jdbcHelper;

    @Autowired
    public EastPartExistsValidatorFactory(ValidateJdbcHelper jdbcHelper) {
        // Spring uses this constructor, which restricts the factory to the entity set defined in
        // the constants.
        this(EastValidatorConstants.SUPPORTED_ENTITIES, jdbcHelper);
    }

    public EastPartExistsValidatorFactory(Set<String> supported, ValidateJdbcHelper jdbcHelper) {
        super(supported);
        this.jdbcHelper = jdbcHelper;
    }



    @Override
    protected EastJdbcExistsValidator buildInternal(ImmutablePair<String, String> params) {
        // The pair's left element is passed as the entity and its right element as the field.
        return new EastJdbcExistsValidator(jdbcHelper, params.left, params.right);
    }
}
