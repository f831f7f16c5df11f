/*
 * Wraps each validator in a CachedValidator, taking its cache from the CacheManager by the
 * validator's cache key.
 */
package com.pelvotor.east.validate.impl.value.wrapper;

import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.cache.CacheManager;
import com.pelvotor.east.validate.impl.value.cache.Cached;
import com.pelvotor.east.validate.impl.value.cache.CachedValidator;

import org.jetbrains.annotations.Contract;

/**
 * 缓存校验器包装器
 */
public class CachedValidatorWrapper implements ValidatorWrapper {
    private final CacheManager cacheManager;

    @Contract(pure = true)
    public CachedValidatorWrapper(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public Validator wrap(Validator validator) {
        // Validators that are not Cached, or that return a null key, pass null to getCache.
        Object key = null;
        if (validator instanceof Cached cached) {
            key = cached.getCacheKey();
        }
        return new CachedValidator(validator, cacheManager.getCache(key));
    }
}
