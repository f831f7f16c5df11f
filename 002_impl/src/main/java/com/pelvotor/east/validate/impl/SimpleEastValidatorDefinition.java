package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.EastValidatorDefinition;

/**
 * Immutable snapshot of a validator definition; every field is final and set once.
 */
final class SimpleEastValidatorDefinition implements EastValidatorDefinition {
  private final Boolean nullable;
  private final Integer length;
  private final String enumeration;
  private final String regex;

  private final String inEntity;

  private final String inField;
  private final String script;

  /**
   * An instance of this class is returned as is. Any other definition has each getter read once
   * and copied, so later changes to the source are not seen. A null definition fails on the first
   * getter call.
   */
  static SimpleEastValidatorDefinition of(EastValidatorDefinition definition) {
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

  @Override
  public Boolean getNullable() {
    return nullable;
  }

  @Override
  public Integer getLength() {
    return length;
  }

  @Override
  public String getEnumeration() {
    return enumeration;
  }

  @Override
  public String getRegex() {
    return regex;
  }

  @Override
  public String getInEntity() {
    return inEntity;
  }

  @Override
  public String getInField() {
    return inField;
  }

  @Override
  public String getScript() {
    return script;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Only instances of this class can be equal; another EastValidatorDefinition with the same
    // values is not.
    if (!(o instanceof SimpleEastValidatorDefinition)) return false;
    final SimpleEastValidatorDefinition other = (SimpleEastValidatorDefinition) o;
    final Object this$nullable = this.getNullable();
    final Object other$nullable = other.getNullable();
    // Null-safe comparison: two nulls are equal, null and non-null are not.
    if (this$nullable == null ? other$nullable != null : !this$nullable.equals(other$nullable))
      return false;
    final Object this$length = this.getLength();
    final Object other$length = other.getLength();
    if (this$length == null ? other$length != null : !this$length.equals(other$length)) return false;
    final Object this$enumeration = this.getEnumeration();
    final Object other$enumeration = other.getEnumeration();
    if (this$enumeration == null ? other$enumeration != null : !this$enumeration.equals(other$enumeration))
      return false;
    final Object this$regex = this.getRegex();
    final Object other$regex = other.getRegex();
    if (this$regex == null ? other$regex != null : !this$regex.equals(other$regex)) return false;
    final Object this$inEntity = this.getInEntity();
    final Object other$inEntity = other.getInEntity();
    if (this$inEntity == null ? other$inEntity != null : !this$inEntity.equals(other$inEntity))
      return false;
    final Object this$inField = this.getInField();
    final Object other$inField = other.getInField();
    if (this$inField == null ? other$inField != null : !this$inField.equals(other$inField))
      return false;
    final Object this$script = this.getScript();
    final Object other$script = other.getScript();
    if (this$script == null ? other$script != null : !this$script.equals(other$script)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds to result times 59, and a null field counts as 43. With all seven fields
    // null, the first step gives 1*59+43 = 102, then 102*59+43, and so on.
    final int PRIME = 59;
    int result = 1;
    final Object $nullable = this.getNullable();
    result = result * PRIME + ($nullable == null ? 43 : $nullable.hashCode());
    final Object $length = this.getLength();
    result = result * PRIME + ($length == null ? 43 : $length.hashCode());
    final Object $enumeration = this.getEnumeration();
    result = result * PRIME + ($enumeration == null ? 43 : $enumeration.hashCode());
    final Object $regex = this.getRegex();
    result = result * PRIME + ($regex == null ? 43 : $regex.hashCode());
    final Object $inEntity = this.getInEntity();
    result = result * PRIME + ($inEntity == null ? 43 : $inEntity.hashCode());
    final Object $inField = this.getInField();
    result = result * PRIME + ($inField == null ? 43 : $inField.hashCode());
    final Object $script = this.getScript();
    result = result * PRIME + ($script == null ? 43 : $script.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "SimpleEastValidatorDefinition(nullable=" + this.getNullable() + ", length=" + this.getLength() + ", enumeration=" + this.getEnumeration() + ", regex=" + this.getRegex() + ", inEntity=" + this.getInEntity() + ", inField=" + this.getInField() + ", script=" + this.getScript() + ")";
  }

  /**
   * Private; instances are created only through the of factories.
   */
  private SimpleEastValidatorDefinition(Boolean nullable, Integer length, String enumeration, String regex, String inEntity, String inField, String script) {
    this.nullable = nullable;
    this.length = length;
    this.enumeration = enumeration;
    this.regex = regex;
    this.inEntity = inEntity;
    this.inField = inField;
    this.script = script;
  }

  static SimpleEastValidatorDefinition of(Boolean nullable, Integer length, String enumeration, String regex, String inEntity, String inField, String script) {
    return new SimpleEastValidatorDefinition(nullable, length, enumeration, regex, inEntity, inField, script);
  }
}
