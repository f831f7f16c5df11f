/*
 * Lists optional validator settings. Every getter is nullable, so callers must handle any setting
 * being unset.
 */
package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

/**
 * 名称：ValidatorDefinition.java<br>
 * 描述：
 */
public interface ValidatorDefinition {

    @Nullable
    Boolean getNullable();

    @Nullable
    Integer getLength();

    @Nullable
    String getEnumeration();

    @Nullable
    String getRegex();

    @Nullable
    String getInTable();

    @Nullable
    String getInColumn();

    @Nullable
    String getScript();

}
