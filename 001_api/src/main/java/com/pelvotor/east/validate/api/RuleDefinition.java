/*
 * Describes a single rule: an id, a target table and field, plus the inherited validator settings.
 */
package com.pelvotor.east.validate.api;

/**
 * 名称：RuleDefinition.java<br>
 * 描述：入参定义，

 */
public interface RuleDefinition extends ValidatorDefinition {

    String getId();

    String getTable();

    String getFieldName();

}
