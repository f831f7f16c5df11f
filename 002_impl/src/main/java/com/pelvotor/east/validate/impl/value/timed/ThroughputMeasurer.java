/*
 * Counts processed items and turns the count into a per-second rate since start(). The on* methods
 * build reactive-stream callbacks: subscribing starts the clock, each item is counted with a
 * progress report about every 30 seconds, and completion reports the final total and elapsed
 * nanoseconds. The AtomicInteger variants let several subscriptions share one measurer. The clock
 * starts at the first subscribe, and the report is sent when the counter returns to zero.
 */
package com.pelvotor.east.validate.impl.value.timed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.reactivestreams.Subscription;

/**
 * 吞吐量计算器
 * <p>
 * 用于计算每秒处理量
 */
public class ThroughputMeasurer {
    private static final long SECOND = TimeUnit.SECONDS.toNanos(1);
    private static final long UNIT = TimeUnit.SECONDS.toNanos(30);

    private final LongAdder adder = new LongAdder();

    private long startTime;

    public void increment() {
        adder.increment();
    }

    public long total() {
        return adder.longValue();
    }

    public void start() {
        startTime = System.nanoTime();
    }

    public long countPerSecond() {
        return perSecond(total(), elapsed());
    }

    public long countPerSecond(long now) {
        return perSecond(total(), elapsed(now));
    }

    public long elapsed() {
        return System.nanoTime() - startTime;
    }

    @Contract(pure = true)
    public long elapsed(long now) {
        return now - startTime;
    }

    @Contract(pure = true)
    public static long perSecond(long total, long elapsed) {
        // Example: 600 items over 30 seconds gives 600 * 1e9 / 30e9 = 20 per second. An elapsed
        // time of zero throws ArithmeticException.
        return (total * SECOND) / elapsed;
    }

    public Consumer<Subscription> onSubscribe() {
        return subscription -> start();
    }

    public Consumer<Subscription> onSubscribe(AtomicInteger counter) {
        return subscription -> {
            if (counter.getAndIncrement() == 0) {
                start();
            }
        };
    }

    public <T> Consumer<T> onNext(BiConsumer<Long, Long> consumer) {
        // Starting at 1 makes the first report due after 30 seconds, the next after 60, and so on.
        var count = new AtomicLong(1);
        return record -> {
            long last = count.get();
            long elapsed = elapsed();
            if (elapsed > (last * UNIT)) {
                // Only the thread that moves the counter on reports, so concurrent items past the
                // same mark give one report. A gap skips marks: an item at 95s with last 2 reports
                // and sets 3, and the next item at 96s reports again because 96 > 90.
                if (count.compareAndSet(last, last + 1))
                    consumer.accept(total(), elapsed);
            }
            /**
             * Counting after the report means the reported total leaves out the current item.
             */
            increment();
        };
    }

    public Runnable onComplete(BiConsumer<Long, Long> consumer) {
        return () -> consumer.accept(total(), elapsed());
    }

    public Runnable onComplete(AtomicInteger counter, BiConsumer<Long, Long> consumer) {
        return () -> {
            // Reports only when this brings the counter back to zero, after as many completions as
            // counted subscriptions.
            if (counter.decrementAndGet() == 0) {
                consumer.accept(total(), elapsed());
            }
        };
    }
}
