package com.pelvotor.east.validate.api;

import com.pelvotor.east.validate.annotation.Nullable;

import java.util.Map;

/**
 * 名称：Validator.java<br>
 * 描述：

 */
public interface Validator {

    /**
     * @param context
     * @param params
     * @param value
     * @return true 表示通过
     */
    boolean validate(final ValidateContext context, final Map<String, ?> params, @Nullable final Object value);

}
