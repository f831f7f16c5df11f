/*
 * Adds a rule's id, entity, field, field name and message to the validator expression settings it
 * extends.
 */
package com.pelvotor.east.validate.api;

/**
 * <code>East</code>字段校验规则定义数据格式。
 */
public interface EastRuleDefinition extends EastValidatorDefinition {
    String getId();
    String getEntity();
    String getField();
    String getFieldName();
    String getMessage();
}
