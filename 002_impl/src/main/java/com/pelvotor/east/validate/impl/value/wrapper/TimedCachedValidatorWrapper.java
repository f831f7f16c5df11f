/*
 * Combines both wrappers as timed(cached(timed(validator))). One timing entry covers every call,
 * cache hits included; another covers only the calls that reach the validator.
 */
package com.pelvotor.east.validate.impl.value.wrapper;

import com.pelvotor.east.validate.api.Validator;

import org.jetbrains.annotations.Contract;

/**
 * 耗时缓存校验器包装器
 */
public class TimedCachedValidatorWrapper implements ValidatorWrapper {
    private final CachedValidatorWrapper cachedWrapper;
    private final TimedValidatorWrapper timedWrapper;

    @Contract(pure = true)
    public TimedCachedValidatorWrapper(CachedValidatorWrapper cachedWrapper, TimedValidatorWrapper timedWrapper) {
        this.cachedWrapper = cachedWrapper;
        this.timedWrapper = timedWrapper;
    }

    /**
     * The inner TimedValidator forwards the original cache key, so caching still picks its cache
     * by that key.
     */
    @Override
    public Validator wrap(Validator validator) {
        // 外层计时包含缓存查询，内层计时只统计实际执行的校验
        return timedWrapper.wrap(cachedWrapper.wrap(timedWrapper.wrap(validator)));
    }
}
