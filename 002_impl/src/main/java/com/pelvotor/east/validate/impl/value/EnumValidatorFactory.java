/*
 * Builds EnumValidator instances, sharing one per distinct set of allowed values through a bounded
 * Caffeine cache keyed by an immutable copy of the set. The string form splits on the ASCII comma,
 * the full-width comma and the enumeration comma, trims each piece and drops empty ones before
 * building.
 */
package com.pelvotor.east.validate.impl.value;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class EnumValidatorFactory {

    public static final Splitter SPLITTER = Splitter.on(CharMatcher.anyOf(",，、"))
            .trimResults()
            .omitEmptyStrings();

    /**
     * Bounded to half the shared factory size, 32 entries; keys compare by set equality, so
     * element order does not create new entries.
     */
    private final LoadingCache<ImmutableSet<?>, EnumValidator> cache = Caffeine.newBuilder()
            .maximumSize(ValidatorConstants.FACTORY_CACHE_SIZE / 2)
            .build(EnumValidator::new);

    public EnumValidator build(Set<?> validValues) {
        // Copying first gives the cache an immutable key whose hash cannot change while it is
        // stored.
        return buildInternal(ImmutableSet.copyOf(validValues));
    }


    public EnumValidator build(String validValues) {
        return build(parseValues(validValues));
    }

    public Set<?> parseValues(String validValues) {
        ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<>();
        // Example: "A, B，C、、A" yields {A, B, C}; the empty piece is dropped and the repeated A is
        // kept once.
        SPLITTER.split(validValues).forEach(builder::add);
        return builder.build();
    }

    private EnumValidator buildInternal(ImmutableSet<?> validValues) {
        return cache.get(validValues);
    }

}
