/*
 * Holds a batch run's statistics: counts keyed by string, error counts per rule, cache stats and
 * per-validator timing.
 */
package com.pelvotor.east.validate.api;

import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.util.Map;

/**
 * 名称：ValidateResult.java<br>
 * 描述：

 */
public interface ValidateResult {

    Map<String, Long> getFetchedCount();

    Map<String, Long> getValidatedCount();

    Map<Rule, Long> getErrorCount();

    Map<Object, CacheStats> getValidatorCacheStats();

    Map<Validator, TimedResult> getValidatorTimedResult();

    /**
     * A count paired with a duration, reported for each validator.
     */
    interface TimedResult {

        long getCount();

        Duration getDuration();

    }

}
