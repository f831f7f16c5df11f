package com.pelvotor.data.qc.api;

import com.pelvotor.data.qc.annotation.Nullable;

/**
 * 名称：RuleDefinition.java<br>
 * 描述：字段校验规则定义，对应 GP_QC_RULE 的一行
 */
public interface RuleDefinition {

    String getRuleId();

    String getRuleMessage();

    String getField();

    String getFieldName();

    /**
     * NULLABLE is written as 'Y' or 'N'. The getters marked Nullable below return null when their
     * column is unset.
     */
    boolean isNullable();

    @Nullable
    Integer getMinLength();

    @Nullable
    Integer getMaxLength();

    @Nullable
    String getEnumeration();

    @Nullable
    String getInEntity();

    @Nullable
    String getInField();

    @Nullable
    String getScript();

}
