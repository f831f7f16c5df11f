package com.pelvotor.east.validate.impl.value.wrapper;

import com.pelvotor.east.validate.api.Validator;

/**
 * 校验器包装
 */
public interface ValidatorWrapper {
    /**
     * 包装校验器
     *
     * @param validator 原校验器
     * @return 新校验器
     */
    Validator wrap(Validator validator);
}
