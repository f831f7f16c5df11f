/*
 * Holds an immutable, package-private set of the seven validator definition properties. Lombok
 * @Value generates getters, and the all-args constructor is private, so instances come only from
 * the two static of methods. One of them copies any EastValidatorDefinition through its getters,
 * and the other takes the raw values.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.EastValidatorDefinition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;

@Value
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
final class SimpleEastValidatorDefinition implements EastValidatorDefinition {
  Boolean nullable;
  Integer length;
  String enumeration;
  String regex;

  String inEntity;

  String inField;
  String script;

  static SimpleEastValidatorDefinition of(EastValidatorDefinition definition) {
    // Returns an existing instance unchanged instead of copying it, which is possible because
    // instances are immutable.
    if (definition instanceof SimpleEastValidatorDefinition) {
      return (SimpleEastValidatorDefinition) definition;
    } else {
      return new SimpleEastValidatorDefinition(
        definition.getNullable(),
        definition.getLength(),
        definition.getEnumeration(),
        definition.getRegex(),
        definition.getInEntity(),
        definition.getInField(),
        definition.getScript()
      );
    }
  }

  /**
   * The arguments must follow the constructor's field order, because several of them share the
   * type String.
   */
  static SimpleEastValidatorDefinition of(Boolean nullable, Integer length, String enumeration, String regex, String inEntity, String inField, String script) {
    return new SimpleEastValidatorDefinition(nullable, length, enumeration, regex, inEntity, inField, script);
  }
}
