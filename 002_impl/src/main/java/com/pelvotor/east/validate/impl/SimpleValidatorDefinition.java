/*
 * Immutable value copy of a validator definition's seven settings. Lombok generates equals and
 * hashCode over all seven, so two definitions with the same settings compare equal.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.ValidatorDefinition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;

@Value
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
final class SimpleValidatorDefinition implements ValidatorDefinition {

    Boolean nullable;
    Integer length;

    String enumeration;

    String regex;

    String inTable;
    String inColumn;

    String script;

    static SimpleValidatorDefinition of(ValidatorDefinition definition) {
        // An instance that is already a value copy is returned as is, not copied again.
        if (definition instanceof SimpleValidatorDefinition) {
            return (SimpleValidatorDefinition) definition;
        }
        // Any other implementation is read once through its getters, so later changes to it do not
        // show up in the copy.
        return new SimpleValidatorDefinition(
                definition.getNullable(),
                definition.getLength(),
                definition.getEnumeration(),
                definition.getRegex(),
                definition.getInTable(),
                definition.getInColumn(),
                definition.getScript()
        );
    }

    public static SimpleValidatorDefinition of(Boolean nullable, Integer length, String enumeration, String regex, String inTable, String inColumn, String script) {
        return new SimpleValidatorDefinition(nullable, length, enumeration, regex, inTable, inColumn, script);
    }

}
