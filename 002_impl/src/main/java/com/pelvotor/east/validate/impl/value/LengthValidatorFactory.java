/*
 * Hands out one shared LengthValidator per length through a Caffeine cache bounded at 64 entries,
 * and creates a new one through buildInternal on a miss.
 */
package com.pelvotor.east.validate.impl.value;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

@Component
public class LengthValidatorFactory {

    private final LoadingCache<Integer, LengthValidator> cache = Caffeine.newBuilder()
            .maximumSize(ValidatorConstants.FACTORY_CACHE_SIZE)
            .build(this::buildInternal);

    public LengthValidator build(int length) {
        // The int is boxed into an Integer key, so equal lengths hit the same entry.
        return cache.get(length);
    }

    @Contract("_ -> new")
    private LengthValidator buildInternal(int length) {
        return new LengthValidator(length);
    }

}
