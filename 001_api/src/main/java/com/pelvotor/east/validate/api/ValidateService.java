package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * 名称：ValidateService.java<br>
 * 描述：
 */
public interface ValidateService {

    /**
     * 按表校验
     * 
     * @param batchId
     * @param partitionId
     * @param table
     * @param params
     * @return
     */
    List<Rule> validate(final String batchId, @Nullable final String partitionId, final String table,
                        final Map<String, ?> params);

    /**
     * 按规则校验
     * 
     * @param rules
     * @param context
     * @param params
     * @return
     */
    List<Rule> validate(final List<Rule> rules, final ValidateContext context, final Map<String, ?> params);

}
