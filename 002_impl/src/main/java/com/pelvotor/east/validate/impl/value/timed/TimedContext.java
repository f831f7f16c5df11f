/*
 * Accumulates how many timed runs happened and their total nanoseconds. It uses LongAdders so that
 * many threads can record at once. A caller opens a Timer with start(), and closing that Timer
 * adds one run with its elapsed time.
 */
package com.pelvotor.east.validate.impl.value.timed;

import com.pelvotor.east.validate.api.ValidateResult;
import com.google.common.base.MoreObjects;

import java.time.Duration;
import java.util.concurrent.atomic.LongAdder;

/**
 * 校验器耗时上下文
 * <p>
 * 主要用于统计校验器总耗时
 */
public class TimedContext implements ValidateResult.TimedResult {
    private final LongAdder count = new LongAdder();

    private final LongAdder duration = new LongAdder();

    public long getCount() {
        return count.longValue();
    }

    public Duration getDuration() {
        return Duration.ofNanos(duration.longValue());
    }

    private void addTime(long value) {
        count.increment();
        duration.add(value);
    }

    public Timer start() {
        return new Timer();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("count", count)
                .add("duration", getDuration())
                .toString();
    }

    @SuppressWarnings("ClassCanBeRecord")
    public class Timer implements AutoCloseable {
        /**
         * Capturing the time at construction makes each interval run from start() to close().
         * Every close adds a run, so a Timer should be closed only once.
         */
        private final long start = System.nanoTime();

        @Override
        public void close() {
            addTime(System.nanoTime() - start);
        }
    }
}
