/*
 * Immutable summary of a validation run. It holds string-keyed fetched and validated counts, error
 * counts per rule, cache statistics keyed by any object, and timing results per validator.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateResult;
import com.pelvotor.east.validate.api.Validator;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Map;

import lombok.ToString;
import lombok.Value;

@Value
@ToString
public class SimpleValidateResult implements ValidateResult {

    Map<String, Long> fetchedCount;
    Map<String, Long> validatedCount;
    Map<Rule, Long> errorCount;
    Map<Object, CacheStats> validatorCacheStats;
    Map<Validator, TimedResult> validatorTimedResult;

    /**
     * Stores the five maps as passed, without copying them, so a caller that changes a map
     * afterwards also changes this result.
     */
    private SimpleValidateResult(
            Map<String, Long> fetchedCount,
            Map<String, Long> validatedCount,
            Map<Rule, Long> errorCount,
            Map<Object, CacheStats> validatorCacheStats,
            Map<Validator, TimedResult> validatorTimedResult
    ) {
        this.fetchedCount = fetchedCount;
        this.validatedCount = validatedCount;
        this.errorCount = errorCount;
        this.validatorCacheStats = validatorCacheStats;
        this.validatorTimedResult = validatorTimedResult;
    }

    public static SimpleValidateResult of(
            Map<String, Long> fetchedCount,
            Map<String, Long> validatedCount,
            Map<Rule, Long> errorCount,
            Map<Object, CacheStats> validatorCacheStats,
            Map<Validator, TimedResult> validatorTimedResult
    ) {
        // This is the only way to create an instance, because the constructor is private.
        return new SimpleValidateResult(fetchedCount, validatedCount, errorCount, validatorCacheStats, validatorTimedResult);
    }

}
