/*
 * Checks tables of records against per-table rules and reports each broken rule as a ValidateError
 * to a caller's consumer, returning a future that completes with a summary result. One call builds
 * a Reactor pipeline: tables are sorted by priority and processed on several rails, and within a
 * table the records are split over more rails. Each failed rule becomes one error. The per-call
 * measurer maps, the timed map and the CacheManager are shared between the pipeline, which fills
 * them, and the subscriber, which reads them at completion to build the result and then closes the
 * cache and the consumer.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateBatchService;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.ValidateError;
import com.pelvotor.east.validate.api.ValidateErrorBatchConsumer;
import com.pelvotor.east.validate.api.ValidateResult;
import com.pelvotor.east.validate.api.ValidateService;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.db.NamedSql;
import com.pelvotor.east.validate.impl.value.AndValidator;
import com.pelvotor.east.validate.impl.value.DelegateValidator;
import com.pelvotor.east.validate.impl.value.NullableValidator;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.cache.CacheManager;
import com.pelvotor.east.validate.impl.value.cache.Cached;
import com.pelvotor.east.validate.impl.value.cache.SimpleCache;
import com.pelvotor.east.validate.impl.value.timed.ThroughputMeasurer;
import com.pelvotor.east.validate.impl.value.timed.TimedContext;
import com.pelvotor.east.validate.impl.value.wrapper.CachedValidatorWrapper;
import com.pelvotor.east.validate.impl.value.wrapper.TimedCachedValidatorWrapper;
import com.pelvotor.east.validate.impl.value.wrapper.TimedValidatorWrapper;
import com.pelvotor.east.validate.impl.value.wrapper.ValidatorWrapper;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.SettableListenableFuture;

import reactor.core.publisher.BaseSubscriber;
import reactor.core.publisher.Flux;
import reactor.core.publisher.ParallelFlux;
import reactor.core.publisher.SignalType;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * A Spring component whose four setters are read on each validate call, so a change affects later
 * calls only.
 */
@Component
public class ValidateBatchServiceImpl implements ValidateBatchService {
    private static final Logger log = LoggerFactory.getLogger(ValidateBatchServiceImpl.class);

    /**
     * Source of the rule list for a table name; it is read once per table per call.
     */
    private final RulesHolder rulesHolder;
    /**
     * Scheduler used both for subscribing to the table source and for running every table rail and
     * record rail.
     */
    private final Scheduler scheduler;
    /**
     * Wraps validators for timing; it is used only when the TIMED_VALIDATOR option is given.
     */
    private final TimedValidatorWrapper timedWrapper;
    private final ValidateService validateService;
    private final ValidateDataHelper dataHelper;

    /**
     * When null, each call's CacheManager gets no path; otherwise it gets a subdirectory per batch
     * and partition.
     */
    @Nullable
    private Path cachePath;
    /**
     * Number of tables validated at once, which is the rail count of the outer parallel step.
     */
    private int tableParallelism = 2;
    /**
     * Number of rails each table's records are split across, defaulting to Reactor's default pool
     * size.
     */
    private int validateParallelism = Schedulers.DEFAULT_POOL_SIZE;
    /**
     * Passed unchanged to every CacheManager this service creates.
     */
    private long cacheMaximumWeight = 0;

    @Contract(pure = true)
    public ValidateBatchServiceImpl(
            RulesHolder rulesHolder, Scheduler scheduler, TimedValidatorWrapper timedWrapper, ValidateService validateService, ValidateDataHelper dataHelper) {
        this.rulesHolder = rulesHolder;
        this.scheduler = scheduler;
        this.validateService = validateService;
        this.timedWrapper = timedWrapper;
        this.dataHelper = dataHelper;
    }

    @Nullable
    public Path getCachePath() {
        return cachePath;
    }

    public void setCachePath(@Nullable Path cachePath) {
        this.cachePath = cachePath;
    }

    public int getTableParallelism() {
        return tableParallelism;
    }

    public void setTableParallelism(int tableParallelism) {
        this.tableParallelism = tableParallelism;
    }

    public int getValidateParallelism() {
        return validateParallelism;
    }

    public void setValidateParallelism(int validateParallelism) {
        this.validateParallelism = validateParallelism;
    }

    public long getCacheMaximumWeight() {
        return cacheMaximumWeight;
    }

    public void setCacheMaximumWeight(long cacheMaximumWeight) {
        this.cacheMaximumWeight = cacheMaximumWeight;
    }

    /**
     * Runs each (table, SQL) pair as a query through the data helper and validates the resulting
     * record streams. Every NamedSql shares the same params map, which holds the batch id and the
     * partition id. The partition id may be null because HashMap accepts null values.
     */
    @Override
    public ListenableFuture<ValidateResult> validate(String batchId, @Nullable String partitionId, List<Pair<String, String>> tableSqlList, Consumer<ValidateError> consumer, Option... options) {
        Map<String, String> params = new HashMap<>();
        params.put(ValidatorConstants.PARAM_BATCH_ID, batchId);
        params.put(ValidatorConstants.PARAM_PARTITION_ID, partitionId);

        Flux<Pair<String, Flux<Map<String, Object>>>> flux = dataHelper.convert(Flux.fromIterable(tableSqlList).map(pair -> NamedSql.of(pair.getKey(), pair.getValue(), params)));

        return validate(batchId, partitionId, flux, consumer, options);
    }

    /**
     * Builds the pipeline and subscribes to it immediately, so work starts before the future is
     * returned. The future's result holds counts only for options that were requested. Other
     * options leave their maps empty.
     */
    @Override
    public ListenableFuture<ValidateResult> validate(
            String batchId,
            @Nullable String partitionId,
            Flux<Pair<String, Flux<Map<String, Object>>>> tableFlux,
            Consumer<ValidateError> consumer,
            Option... options
    ) {
        // Repeated options collapse into one entry, and Guava's copyOf rejects null elements.
        Set<Option> optionSet = ImmutableSet.copyOf(options);

        // These three maps are written from many rails at once, which is why they are concurrent.
        // The subscriber reads them only after completion.
        Map<String, ThroughputMeasurer> fetchedMap = new ConcurrentHashMap<>();
        Map<String, ThroughputMeasurer> validatedMap = new ConcurrentHashMap<>();
        Map<Validator, TimedContext> timedMap = new ConcurrentHashMap<>();

        // A fresh CacheManager is built for each call. hookFinally closes it after the call
        // completes, fails or is cancelled.
        CacheManager cacheManager = cacheManager(batchId, partitionId, optionSet.contains(Option.CACHE_STATS));
        CachedValidatorWrapper cachedWrapper = new CachedValidatorWrapper(cacheManager);

        boolean timed = optionSet.contains(Option.TIMED_VALIDATOR);

        ValidatorWrapper wrapper;
        // The chosen wrapper travels to validators through the context. The rules themselves are
        // wrapped by transform with cachedWrapper and the timed flag.
        if (timed) {
            wrapper = new TimedCachedValidatorWrapper(cachedWrapper, timedWrapper);
        } else {
            wrapper = cachedWrapper;
        }

        ParallelFlux<ValidateError> flux = tableFlux
                .subscribeOn(scheduler)
                .sort(Comparator.comparing(pair -> ValidatorConstants.TABLE_PRIORITY.getOrDefault(pair.getLeft(), Integer.MAX_VALUE)))
                .map(pair -> {
                    String table = pair.getLeft();
                    // Rules are wrapped again for each table on every call, so each call's cache
                    // manager backs its own cached validators.
                    List<Rule> rules = transform(rulesHolder.getRules(table), cachedWrapper, timed);

                    return Triple.of(table, rules, pair.getRight());
                })
                .parallel(tableParallelism, 1)
                .runOn(scheduler)
                .flatMap(triple -> {
                    String table = triple.getLeft();
                    Flux<Map<String, Object>> recordFlux = triple.getRight();

                    if (optionSet.contains(Option.FETCHED_COUNT)) {
                        recordFlux = recordFlux.transform(measureFetch(fetchedMap, table));
                    }

                    List<Rule> rules = triple.getMiddle();

                    ValidateContext context;
                    // The timed map goes into the context only when timing is on. Otherwise no
                    // TIMED_CONTEXT entry exists.
                    if (timed) {
                        context = MapValidateContext.of(batchId, partitionId, table, ImmutableMap.of(ValidatorConstants.TIMED_CONTEXT, timedMap, ValidatorConstants.VALIDATOR_WRAPPER, wrapper));
                    } else {
                        context = MapValidateContext.of(batchId, partitionId, table, ImmutableMap.of(ValidatorConstants.VALIDATOR_WRAPPER, wrapper));
                    }

                    ParallelFlux<Map<String, Object>> recordParallelFlux = recordFlux
                            .parallel(validateParallelism)
                            .runOn(scheduler);

                    // Each column listed for this table gets the cache keyed by the pair (table,
                    // column) from this call's manager.
                    List<Pair<String, SimpleCache>> columns = ValidatorConstants.CACHED_TABLE_COLUMN
                            .get(table)
                            .stream()
                            .map(column -> Pair.of(column, cacheManager.getCache(Pair.of(table, column))))
                            .collect(Collectors.toList());

                    if (!columns.isEmpty()) {
                        // Before a record is validated, the String value of each listed column is
                        // put into that column's cache. Missing and non-String values are skipped.
                        recordParallelFlux = recordParallelFlux.doOnNext(record -> columns.forEach(
                                pair -> {
                                    Object value = record.get(pair.getKey());
                                    if (value instanceof String) {
                                        pair.getValue().put((String) value);
                                    }
                                }
                        ));
                    }

                    ParallelFlux<Pair<Map<String, Object>, List<Rule>>> errorFlux = recordParallelFlux
                            .map(record -> Pair.of(record, validateService.validate(rules, context, record)));

                    if (optionSet.contains(Option.VALIDATED_COUNT)) {
                        // Counting is placed after validation, so it measures validated records,
                        // not fetched ones.
                        errorFlux = errorFlux.transform(measureValidate(validatedMap, table));
                    }

                    // One error is emitted per failed rule. For example, a record failing two
                    // rules yields two errors, and a passing record yields none.
                    return errorFlux
                            .flatMap(pair -> Flux
                                    .fromIterable(pair.getRight())
                                    .map(rule -> SimpleValidateError.of(batchId, partitionId, table, rule, pair.getLeft())));
                });

        int chunkSize;
        // Only a ValidateErrorBatchConsumer can ask for chunks. Any other consumer gets errors one
        // by one.
        if (consumer instanceof ValidateErrorBatchConsumer) {
            chunkSize = ((ValidateErrorBatchConsumer) consumer).getChunkSize();
        } else {
            chunkSize = 1;
        }

        final SubscriberFuture future;
        // For chunks, the rails are merged and grouped into lists of up to chunkSize errors, and
        // the last list may be shorter. Otherwise the ParallelFlux is subscribed directly, which
        // also merges the rails into one sequence.
        if (chunkSize > 1) {
            ListConsumerSubscriber subscriber = new ListConsumerSubscriber(fetchedMap, validatedMap, timedMap, optionSet.contains(Option.ERROR_COUNT), cacheManager, (ValidateErrorBatchConsumer) consumer);

            // The future is taken before subscribing, so the caller holds it even if the pipeline
            // finishes during subscribe.
            future = subscriber.future;

            flux
                    .sequential()
                    .buffer(chunkSize)
                    .subscribe(subscriber);
        } else {
            SingleConsumerSubscriber subscriber = new SingleConsumerSubscriber(fetchedMap, validatedMap, timedMap, optionSet.contains(Option.ERROR_COUNT), cacheManager, consumer);

            future = subscriber.future;

            flux.subscribe(subscriber);
        }

        return future;
    }

    @Contract("_, _, _ -> new")
    private CacheManager cacheManager(String batchId, @Nullable String partitionId, boolean recordStats) {
        if (cachePath == null) {
            return new CacheManager(cacheMaximumWeight, recordStats);
        }

        Path path = cachePath.resolve(batchId);
        if (partitionId != null) {
            path = path.resolve(partitionId);
        }

        return new CacheManager(cacheMaximumWeight, recordStats, path);
    }

    /**
     * Returns a new list in which each rule carries its wrapped validator.
     */
    private List<Rule> transform(List<Rule> rules, CachedValidatorWrapper cachedWrapper, boolean timed) {
        return rules.stream().map(rule -> {
            return rule.withValidator(wrap(rule.getValidator(), cachedWrapper, timed));
        }).collect(Collectors.toList());
    }

    /**
     * Recurses through composite validators so that the wrapping reaches their leaves. The
     * NullableValidator check comes first, and its delegate is wrapped while the nullable shell
     * itself is not timed or cached. An AndValidator is rebuilt with each child wrapped. A Cached
     * validator with a key is cache-wrapped, and when timing is on it is timed both inside and
     * outside the cache wrapper, so the wrapped validator's own time and the time through the
     * cache are recorded separately. A Cached validator with a null key is treated like any other
     * validator: it is timed or left as it is.
     */
    private Validator wrap(Validator validator, CachedValidatorWrapper cachedWrapper, boolean timed) {
        if (validator instanceof NullableValidator) {
            validator = new NullableValidator(wrap(((DelegateValidator) validator).getValidator(), cachedWrapper, timed));
        } else if (validator instanceof AndValidator) {
            validator = new AndValidator(((AndValidator) validator).getValidators().stream().map(it -> wrap(it, cachedWrapper, timed)).collect(Collectors.toList()));
        } else if (validator instanceof Cached && ((Cached) validator).getCacheKey() != null) {
            if (timed) {
                validator = timedWrapper.wrap(validator);
            }
            validator = cachedWrapper.wrap(validator);
            if (timed) {
                validator = timedWrapper.wrap(validator);
            }
        } else if (timed) {
            validator = timedWrapper.wrap(validator);
        }

        return validator;
    }

    private <T> Function<Flux<T>, Flux<T>> measureFetch(Map<String, ThroughputMeasurer> fetchedMap, String table) {
        // One measurer is kept per table in the call's fetched map, and the logs report its
        // running total, the elapsed time and the rate.
        ThroughputMeasurer measurer = fetchedMap.computeIfAbsent(table, key -> new ThroughputMeasurer());

        final String nextMessage = table + ": Fetch {} records in {}, {} per second";
        final String completeMessage = "DONE -- " + nextMessage;

        return flux -> flux
                .doOnSubscribe(measurer.onSubscribe())
                .doOnNext(measurer.onNext((total, elapsed) ->
                        log.debug(nextMessage, total, Duration.ofNanos(elapsed), ThroughputMeasurer.perSecond(total, elapsed))
                ))
                .doOnComplete(measurer.onComplete((total, elapsed) ->
                        log.info(completeMessage, total, Duration.ofNanos(elapsed), ThroughputMeasurer.perSecond(total, elapsed))
                ));
    }

    private <T> Function<ParallelFlux<T>, ParallelFlux<T>> measureValidate(Map<String, ThroughputMeasurer> validatedMap, String table) {
        // doOnSubscribe and doOnComplete on a ParallelFlux fire once per rail. This one counter is
        // handed to both hooks for every rail of this table.
        AtomicInteger counter = new AtomicInteger();
        ThroughputMeasurer measurer = validatedMap.computeIfAbsent(table, key -> new ThroughputMeasurer());

        final String nextMessage = table + ": Validate {} records in {}, {} per second";
        final String completeMessage = "DONE -- " + nextMessage;

        return flux -> flux
                .doOnSubscribe(measurer.onSubscribe(counter))
                .doOnNext(measurer.onNext((total, elapsed) ->
                        log.debug(nextMessage, total, Duration.ofNanos(elapsed), ThroughputMeasurer.perSecond(total, elapsed))
                ))
                .doOnComplete(measurer.onComplete(counter, (total, elapsed) ->
                        log.info(completeMessage, total, Duration.ofNanos(elapsed), ThroughputMeasurer.perSecond(total, elapsed))
                ));
    }

    /**
     * Spring calls interruptTask only on a successful cancel(true). That call cancels the Reactor
     * subscription, which stops the pipeline and runs hookFinally.
     */
    private static class SubscriberFuture extends SettableListenableFuture<ValidateResult> {
        private final ConsumerSubscriber<?> subscriber;

        SubscriberFuture(ConsumerSubscriber<?> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        protected void interruptTask() {
            subscriber.cancel();
        }
    }

    /**
     * Holds the call's shared maps and turns them into the ValidateResult. BaseSubscriber's
     * default hookOnSubscribe requests an unbounded number of elements, so the consumer sets the
     * pace by blocking.
     */
    private static class ConsumerSubscriber<T> extends BaseSubscriber<T> {
        /**
         * Created with this subscriber, so cancelling the future reaches this subscription.
         */
        final SubscriberFuture future = new SubscriberFuture(this);
        private final Map<String, ThroughputMeasurer> fetchedMap;
        private final Map<String, ThroughputMeasurer> validatedMap;
        private final Map<Validator, TimedContext> timedMap;

        /**
         * Null unless ERROR_COUNT was requested. Callers of errorIncrement check it first.
         */
        @Nullable
        final Map<Rule, LongAdder> errorMap;

        private final CacheManager cacheManager;
        private final Consumer<T> consumer;

        /**
         * Non-null only after hookOnComplete, so failed or cancelled runs never set a result.
         */
        @Nullable
        private ValidateResult result;

        ConsumerSubscriber(Map<String, ThroughputMeasurer> fetchedMap,
                           Map<String, ThroughputMeasurer> validatedMap,
                           Map<Validator, TimedContext> timedMap,
                           boolean errorCount, CacheManager cacheManager, Consumer<T> consumer) {
            this.fetchedMap = fetchedMap;
            this.validatedMap = validatedMap;
            this.timedMap = timedMap;

            if (errorCount) {
                this.errorMap = new ConcurrentHashMap<>();
            } else {
                this.errorMap = null;
            }

            this.cacheManager = cacheManager;
            this.consumer = consumer;
        }

        @Override
        protected void hookOnNext(T value) {
            consumer.accept(value);
        }

        /**
         * Counts errors per rule using a LongAdder held in a concurrent map. Equal rules share one
         * counter.
         */
        void errorIncrement(ValidateError error) {
            errorMap.computeIfAbsent(error.getRule(), key -> new LongAdder()).increment();
        }

        @Override
        protected void hookOnComplete() {
            // Maps of options that were not requested stay empty, so their counts come out empty.
            Map<String, Long> fetchedCount = count(fetchedMap);
            Map<String, Long> validatedCount = count(validatedMap);
            Map<Rule, Long> errorCount = countError(errorMap);

            // Caches whose stats equal CacheStats.empty() are dropped. The rest are ordered by
            // total load time, highest first, and the immutable map keeps that order.
            Map<Object, CacheStats> cacheStats = cacheManager.getCacheMap().entrySet().stream()
                    .map(entry -> Pair.of(entry.getKey(), entry.getValue().stats()))
                    .filter(pair -> !pair.getValue().equals(CacheStats.empty()))
                    .sorted(Comparator.comparing((Pair<Object, CacheStats> pair) -> pair.getValue().totalLoadTime()).reversed())
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));

            Map<Validator, ValidateResult.TimedResult> timedResult;

            if (timedMap.isEmpty()) {
                timedResult = Collections.emptyMap();
            } else {
                // Validators are ordered by measured duration, longest first.
                timedResult = timedMap.entrySet().stream()
                        .sorted(Comparator.comparing(entry -> entry.getValue().getDuration(), Comparator.reverseOrder()))
                        .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
            }

            // The result is kept only on normal completion, and set in hookFinally once the cache and
            // the consumer are closed; an error sets the exception through hookOnError instead.
            result = SimpleValidateResult.of(fetchedCount, validatedCount, errorCount, cacheStats, timedResult);
        }

        /**
         * Runs after completion, error or cancellation. The cache manager is closed first, and
         * then the consumer if it is AutoCloseable. A failure to close the consumer is only
         * logged, and the finally block still publishes the result.
         */
        @Override
        protected void hookFinally(SignalType type) {
            try {
                cacheManager.close();

                if (consumer instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) consumer).close();
                    } catch (Exception e) {
                        log.warn("Close consumer error", e);
                    }
                }
            } finally {
                // Set last, so a caller that gets the result finds the consumer's output complete.
                if (result != null) {
                    future.set(result);
                }
            }
        }

        /**
         * Gives each measurer's total, keyed and ordered by table name.
         */
        private static Map<String, Long> count(Map<String, ThroughputMeasurer> map) {
            if (map.isEmpty()) {
                return Collections.emptyMap();
            }

            return map.entrySet()
                    .stream()
                    .map(entry -> Pair.of(entry.getKey(), entry.getValue().total()))
                    .sorted(Comparator.comparing(Pair::getKey))
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
        }

        /**
         * Gives the error counts ordered from most frequent rule to least. A null map means
         * counting was off.
         */
        private static Map<Rule, Long> countError(@Nullable Map<Rule, LongAdder> map) {
            if (map == null) {
                return Collections.emptyMap();
            }

            return map.entrySet()
                    .stream()
                    .map(entry -> Pair.of(entry.getKey(), entry.getValue().longValue()))
                    .sorted(Comparator.comparing(Pair::getValue, Comparator.reverseOrder()))
                    .collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
        }

        /**
         * Fails the future with the pipeline's error. hookFinally still closes the cache and the
         * consumer afterwards.
         */
        @Override
        protected void hookOnError(Throwable throwable) {
            future.setException(throwable);
        }
    }

    /**
     * Handles single errors and counts each one after the consumer has accepted it.
     */
    private static class SingleConsumerSubscriber extends ConsumerSubscriber<ValidateError> {
        SingleConsumerSubscriber(Map<String, ThroughputMeasurer> fetchedMap, Map<String, ThroughputMeasurer> validatedMap, Map<Validator, TimedContext> timedMap, boolean errorCount, CacheManager cacheManager, Consumer<ValidateError> consumer) {
            super(fetchedMap, validatedMap, timedMap, errorCount, cacheManager, consumer);
        }

        @Override
        protected void hookOnNext(ValidateError value) {
            super.hookOnNext(value);

            if (errorMap != null) {
                errorIncrement(value);
            }
        }
    }

    /**
     * Handles lists of errors and counts every error in each list. Its base consumer is a method
     * reference, which is never AutoCloseable, so the base hookFinally cannot close the batch
     * consumer.
     */
    private static class ListConsumerSubscriber extends ConsumerSubscriber<List<ValidateError>> {
        /**
         * The original batch consumer, kept so that it can be closed.
         */
        private ValidateErrorBatchConsumer batchConsumer;

        ListConsumerSubscriber(Map<String, ThroughputMeasurer> fetchedMap, Map<String, ThroughputMeasurer> validatedMap, Map<Validator, TimedContext> timedMap, boolean errorCount, CacheManager cacheManager, ValidateErrorBatchConsumer batchConsumer) {
            super(fetchedMap, validatedMap, timedMap, errorCount, cacheManager, batchConsumer::accept);
            this.batchConsumer = batchConsumer;
        }

        @Override
        protected void hookOnNext(List<ValidateError> value) {
            super.hookOnNext(value);

            if (errorMap != null) {
                value.forEach(this::errorIncrement);
            }
        }

        @Override
        protected void hookFinally(SignalType type) {
            if (batchConsumer instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) batchConsumer).close();
                } catch (Exception e) {
                    log.warn("Close consumer error", e);
                }
            }

            // The super call sets the result, so the consumer is closed first.
            super.hookFinally(type);
        }
    }
}
