/*
 * Times named tasks across threads. Each thread keeps its own running task from start to stop, and
 * stop adds the elapsed nanoseconds to a total for that name shared by all threads. Each thread
 * must call start then stop in turn; calling either out of order throws IllegalStateException. The
 * summaries read the shared totals as they stand, so time from tasks still running is not counted.
 */
package com.pelvotor.east.validate.impl;

import java.text.NumberFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.Contract;

public class ConcurrentStopWatch {
    /**
     * Per-thread slot, so threads can time tasks at once without interfering, but each thread can
     * run only one task at a time.
     */
    private final ThreadLocal<Task> localTask = new ThreadLocal<>();
    /**
     * Nanoseconds summed per task name; LongAdder lets many threads add to one name at once, and
     * repeated names add up.
     */
    private final Map<String, LongAdder> adderMap = new ConcurrentHashMap<>();

    public void start() {
        // The empty name gathers all unnamed timings into one entry.
        start("");
    }

    public void start(String taskName) {
        if (localTask.get() != null) {
            throw new IllegalStateException("Can't start StopWatch: it's already running");
        }
        localTask.set(new Task(taskName, System.nanoTime()));
    }

    public void stop() {
        Task task = localTask.get();
        if (task == null) {
            throw new IllegalStateException("Can't stop StopWatch: it's not running");
        }
        // Clearing the slot before recording lets this thread start again right away.
        localTask.remove();
        adderMap.computeIfAbsent(task.name, s -> new LongAdder()).add(System.nanoTime() - task.start);
    }

    public boolean isRunning() {
        return localTask.get() != null;
    }

    public String shortSummary() {
        // Totals stay in nanoseconds and are cut to whole milliseconds only when formatted.
        long total = adderMap.values().stream().mapToLong(LongAdder::sum).sum();
        return shortSummary(total);
    }

    @Contract(pure = true)
    private static String shortSummary(long total) {
        return "StopWatch: running time (millis) = " + TimeUnit.NANOSECONDS.toMillis(total);
    }

    public String prettyPrint() {
        // A sorted snapshot, so rows print by task name and the percentages share the header's
        // total.
        Map<String, Long> map = new TreeMap<>();
        long sum = 0;
        for (Map.Entry<String, LongAdder> entry : adderMap.entrySet()) {
            long elapsed = entry.getValue().sum();
            map.put(entry.getKey(), elapsed);
            sum += elapsed;
        }
        long finalSum = sum;

        StringBuilder sb = new StringBuilder(shortSummary(finalSum));
        sb.append('\n');
        sb.append("-----------------------------------------\n");
        sb.append("ms     %     Task name\n");
        sb.append("-----------------------------------------\n");

        NumberFormat nf = NumberFormat.getNumberInstance();
        // Pads milliseconds to five digits, so 42 ms prints as 00042.
        nf.setMinimumIntegerDigits(5);
        nf.setGroupingUsed(false);

        NumberFormat pf = NumberFormat.getPercentInstance();
        // Percent of the total with no fraction digits, padded to three digits, so a share of 0.25
        // prints as 025%.
        pf.setMinimumIntegerDigits(3);
        pf.setGroupingUsed(false);

        map.forEach((taskName, elapsed) -> {
            sb.append(nf.format(TimeUnit.NANOSECONDS.toMillis(elapsed))).append("  ");
            sb.append(pf.format((double) elapsed / finalSum)).append("  ");
            sb.append(taskName).append("\n");
        });
        return sb.toString();
    }

    static class Task {
        private final String name;
        private final long start;

        @Contract(pure = true)
        Task(String name, long start) {
            this.name = name;
            this.start = start;
        }
    }

    static class TaskInfo {
        private final long count;
        private final long elapsed;

        @Contract(pure = true)
        public TaskInfo(long count, long elapsed) {
            this.count = count;
            this.elapsed = elapsed;
        }
    }

    static class TaskAdder {
        private final LongAdder count = new LongAdder();
        private final LongAdder elapsed = new LongAdder();

        /**
         * Counts one call and adds its time.
         */
        void add(long time) {
            count.increment();
            elapsed.add(time);
        }
    }
}
