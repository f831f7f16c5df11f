package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

import java.util.Map;

/**
 * 名称：ValidateError.java<br>
 * 描述：
 */
public interface ValidateError {

    /**
     * @return 批次号
     */
    String getBatchId();

    /**
     * @return 分区号
     */
    @Nullable
    String getPartitionId();

    /**
     * @return 表名
     */
    String getTable();

    /**
     * @return 校验规则
     */
    Rule getRule();

    /**
     * @return 入参
     */
    Map<String, Object> getRecord();

}
