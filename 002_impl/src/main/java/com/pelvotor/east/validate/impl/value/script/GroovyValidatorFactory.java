/*
 * Hands out GroovyValidator instances keyed by script text and keeps up to FACTORY_CACHE_SIZE of
 * them. Identical code therefore reuses one validator and its per-thread parsed scripts, and each
 * of them gets the injected ExistsValidatorFactory.
 */
package com.pelvotor.east.validate.impl.value.script;

import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

@Component
public class GroovyValidatorFactory {
    private final ExistsValidatorFactory factory;
    private final LoadingCache<String, GroovyValidator> cache = Caffeine.newBuilder()
            .maximumSize(ValidatorConstants.FACTORY_CACHE_SIZE)
            .build(this::buildInternal);

    public GroovyValidatorFactory(ExistsValidatorFactory factory) {
        this.factory = factory;
    }

    public GroovyValidator build(String code) {
        // On a miss, buildInternal parses the code, so a compile error surfaces from this call.
        return cache.get(code);
    }

    @Contract("_ -> new")
    private GroovyValidator buildInternal(@Language("Groovy") String code) {
        return new GroovyValidator(code, factory);
    }
}
