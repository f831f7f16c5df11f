package com.pelvotor.east.validate.impl.value.wrapper;

import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.timed.TimedValidator;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import org.springframework.stereotype.Component;

/**
 * 耗时校验器包装器
 */
@Component
public class TimedValidatorWrapper implements ValidatorWrapper {
    private final LoadingCache<Validator, Validator> cache;

    public TimedValidatorWrapper() {
        // Weak keys compare by identity, so only the same instance gets the same TimedValidator
        // back while it is in use. Weak values too, as each value holds its key: entries go away
        // once the validator is collected.
        this.cache = Caffeine.newBuilder()
                .weakKeys()
                .weakValues()
                .build(TimedValidator::new);
    }

    @Override
    public Validator wrap(Validator validator) {
        return cache.get(validator);
    }
}
