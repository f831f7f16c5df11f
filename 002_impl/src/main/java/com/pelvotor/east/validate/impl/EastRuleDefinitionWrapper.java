/*
 * Adapts an EastRuleDefinition to the generic RuleDefinition view. Each getter reads the wrapped
 * definition on every call. Identifier, message, field data, nullability, length, enumeration,
 * in-entity/in-field and script come from the definition. Every other property returns a fixed
 * null, and trimming is fixed to none.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.api.RuleDefinition;
import com.pelvotor.data.qc.api.value.Trimmable;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.jetbrains.annotations.Contract;

class EastRuleDefinitionWrapper implements RuleDefinition {

    private final EastRuleDefinition definition;

    @Contract(pure = true)
    public EastRuleDefinitionWrapper(EastRuleDefinition definition) {
        this.definition = definition;
    }

    @Override
    public String getRuleId() {
        return definition.getId();
    }

    @Override
    public String getRuleMessage() {
        return definition.getMessage();
    }

    @Override
    public String getField() {
        return definition.getField();
    }

    @Override
    public String getFieldName() {
        return definition.getFieldName();
    }

    public Trimmable getTrimmable() {
        return Trimmable.NONE;
    }

    @Override
    public boolean isNullable() {
        Boolean nullable = definition.getNullable();
        // A missing nullable flag counts as false, so a definition that leaves it blank makes the
        // field required.
        return nullable == null ? false : nullable;
    }

    public String getTypeId() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    @Override
    public Integer getMinLength() {
        // The single length feeds both bounds, so it demands an exact length. A length of 8 gives
        // min 8 and max 8, and a null length leaves both bounds unset.
        return definition.getLength();
    }

    @Override
    public Integer getMaxLength() {
        return definition.getLength();
    }

    public BigDecimal getMinValue() {
        return null;
    }

    public BigDecimal getMaxValue() {
        return null;
    }

    public Integer getMaxPrecision() {
        return null;
    }

    public Integer getMinScale() {
        return null;
    }

    public Integer getMaxScale() {
        return null;
    }

    @Override
    public String getEnumeration() {
        return definition.getEnumeration();
    }

    public String getPattern() {
        return null;
    }

    @Override
    public String getInEntity() {
        return definition.getInEntity();
    }

    @Override
    public String getInField() {
        return definition.getInField();
    }

    public String getSql() {
        return null;
    }

    public String getSqlExtraKey() {
        return null;
    }

    @Override
    public String getScript() {
        return definition.getScript();
    }

    public String getBean() {
        return null;
    }

    @Override
    public String toString() {
        // omitNullValues drops every property whose getter returns null. The printed form
        // therefore shows only the delegated values that are set, plus trimmable and nullable,
        // which are never null.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("ruleId", getRuleId())
                .add("ruleMessage", getRuleMessage())
                .add("field", getField())
                .add("fieldName", getFieldName())
                .add("trimmable", getTrimmable())
                .add("nullable", isNullable())
                .add("typeId", getTypeId())
                .add("encoding", getEncoding())
                .add("minLength", getMinLength())
                .add("maxLength", getMaxLength())
                .add("minValue", getMinValue())
                .add("maxValue", getMaxValue())
                .add("maxPrecision", getMaxPrecision())
                .add("minScale", getMinScale())
                .add("maxScale", getMaxScale())
                .add("enumeration", getEnumeration())
                .add("pattern", getPattern())
                .add("inEntity", getInEntity())
                .add("inField", getInField())
                .add("sql", getSql())
                .add("sqlExtraKey", getSqlExtraKey())
                .add("script", getScript())
                .add("bean", getBean())
                .toString();
    }

}
