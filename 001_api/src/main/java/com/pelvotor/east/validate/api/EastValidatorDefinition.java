package com.pelvotor.east.validate.api;

import com.pelvotor.data.qc.annotation.Nullable;

/**
 * <code>East</code>字段校验表达式。
 */
public interface EastValidatorDefinition {

    /**
     * 是否可以为空，<code>true</code>表示可以为空，<code>false</code>表示不可为空。
     *
     * @return 是否可以为空，<code>true</code>表示可以为空，<code>false</code>表示不可为空
     */
    @Nullable
    Boolean getNullable();

    /**
     * 字段长度。
     *
     * @return 字段长度
     */
    @Nullable
    Integer getLength();

    /**
     * 枚举表达式。
     *
     * @return 枚举表达式
     */
    @Nullable
    String getEnumeration();

    /**
     * 正则表达式。
     *
     * @return 正则表达式
     */
    @Nullable
    String getRegex();

    /**
     * 参照数据集。
     *
     * @return 参照数据集
     */
    @Nullable
    String getInEntity();

    /**
     * 参照字段。
     *
     * @return 参照字段
     */
    @Nullable
    String getInField();

    /**
     * 校验脚本。
     *
     * @return 校验脚本
     */
    @Nullable
    String getScript();

}
