/*
 * Command-line driver that runs after startup and picks one of three modes from its arguments:
 * --convert runs the converter, file paths import previously written error CSVs, and no paths runs
 * validation. Validation turns each configured table into a named SQL query, converts the query
 * results into per-entity record streams, validates them against the rule sets on the batch
 * service and writes errors to a CSV file. After the asynchronous validation completes it logs
 * record counts, error totals per rule, validator timings and cache statistics.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.Rule;
import com.pelvotor.data.qc.api.RuleSets;
import com.pelvotor.data.qc.api.ValidateBatchContext;
import com.pelvotor.data.qc.api.ValidateBatchService;
import com.pelvotor.data.qc.api.ValidateError;
import com.pelvotor.data.qc.api.ValidateResult;
import com.pelvotor.data.qc.impl.ValidateDataHelper;
import com.pelvotor.data.qc.impl.jdbc.NamedSql;
import com.pelvotor.east.validate.impl.EastValidatorConstants;
import com.pelvotor.east.validate.impl.consumer.EastBatchCsvConsumer;
import com.pelvotor.east.validate.impl.value.EastJdbcExistsValidator;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Component
public class EastValidatorRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(EastValidatorRunner.class);

    private final JdbcTemplate jdbcTemplate;
    private final EastErrorsImporter errorsImporter;
    private final EastValidatorProperties validatorProperties;
    private final OldConverter oldConverter;

    private final RuleSets ruleSets;
    private final ValidateBatchService validateBatchService;
    private final ValidateDataHelper validateDataHelper;

    @Contract(pure = true)
    public EastValidatorRunner(DataSource dataSource,
                               EastErrorsImporter errorsImporter,
                               EastValidatorProperties validatorProperties,
                               OldConverter oldConverter,
                               RuleSets ruleSets,
                               ValidateBatchService validateBatchService,
                               ValidateDataHelper validateDataHelper) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.errorsImporter = errorsImporter;
        this.oldConverter = oldConverter;
        this.validateDataHelper = validateDataHelper;
        this.ruleSets = ruleSets;
        this.validateBatchService = validateBatchService;
        this.validatorProperties = validatorProperties;
    }

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        // --convert wins over everything else: the converter runs and no import or validation
        // follows, whatever other arguments are given.
        if (applicationArguments.containsOption("convert")) {
            oldConverter.convert();
            return;
        }

        // Non-option arguments are error CSV paths; for example "--delete a.csv b.csv" first
        // removes stored errors for the configured tables and date, then imports a.csv and then
        // b.csv in that order.
        List<String> errors = applicationArguments.getNonOptionArgs();
        if (errors.isEmpty()) {
            validate();
        } else {
            if (applicationArguments.containsOption("delete")) {
                delete();
            }
            // Files are imported one by one; an IOException from one stops the loop, so the later
            // files are not imported.
            for (String error : errors) {
                errorsImporter.importErrors(Paths.get(error));
            }
        }
    }

    /**
     * Deletion is scoped by the configured table names and the date, not by what the files
     * contain, with one DELETE per table binding the date and table name to the two placeholders.
     */
    private void delete() {
        String sql = deleteSql();

        log.info("Run sql [{}]", sql);
        validatorProperties.getTable()
                .stream()
                .map(EastValidatorProperties.Table::getName)
                .forEach(entity -> {
                    log.info("With parameter [{}, {}]", validatorProperties.getCjrqDate(), entity);
                    jdbcTemplate.update(sql, validatorProperties.getCjrqDate(), entity);
                });
    }

    private void validate() throws Exception {
        Consumer<ValidateError> consumer;
        // An empty output setting swaps in a consumer that drops every error, so validation still
        // runs and counts without writing a file.
        if (!StringUtils.isEmpty(validatorProperties.getOutput())) {
            consumer = new EastBatchCsvConsumer(Paths.get(validatorProperties.getOutput()));
        } else {
            consumer = error -> {
            };
        }

        // Queries are built as the flux is consumed; a table's own SQL is used as given, otherwise
        // the default SELECT from defaultSql.
        Flux<NamedSql> sqlFlux = Flux.fromIterable(validatorProperties.getTable())
                .map(table -> {
                    String sql = table.getSql();
                    if (sql == null) {
                        sql = defaultSql(table.getName());
                    }
                    // HashMap accepts the null orgId that an unset property yields.
                    Map<String, String> params = new HashMap<>();
                    params.put(EastValidatorConstants.CONTEXT_CJRQ_DATE, validatorProperties.getCjrqDate());
                    params.put(EastValidatorConstants.CONTEXT_ORG_ID, validatorProperties.getOrgId());
                    return NamedSql.of(table.getName(), sql, params);
                })
                .doOnNext(sql -> log.info("{}", sql));
        // limit may be null and is passed through unchanged to the helper, which turns each query
        // into an entity name paired with its record stream.
        Flux<Pair<String, Flux<Record>>> entityFlux = validateDataHelper.convert(sqlFlux, validatorProperties.getLimit());

        log.info("---- VALIDATE ----");
        // The validated counts, error counts, cache statistics and validator timings logged below
        // are the results these options request.
        ValidateBatchContext.Builder builder = validateBatchService.createContextBuilder(ruleSets)
                .options(ValidateBatchService.Option.VALIDATED_COUNT,
                        ValidateBatchService.Option.ERROR_COUNT,
                        ValidateBatchService.Option.CACHE_STATS,
                        ValidateBatchService.Option.TIMED_VALIDATOR)
                .context(EastValidatorConstants.CONTEXT_CJRQ_DATE, validatorProperties.getCjrqDate())
                .context(EastValidatorConstants.CONTEXT_ORG_ID, validatorProperties.getOrgId())
                .entityPriority(EastValidatorConstants.ENTITY_PRIORITY)
                .cachedEntityFields(EastValidatorConstants.CACHED_ENTITY_FIELDS);
        // Table format and extra condition enter the context only when they contain non-whitespace
        // text; these are the same values defaultSql passes to buildTableAndCondition.
        if (StringUtils.hasText(validatorProperties.getTableFormat())) {
            builder.context(EastValidatorConstants.EAST_TABLE_FORMAT, validatorProperties.getTableFormat());
        }
        if (StringUtils.hasText(validatorProperties.getExtraCondition())) {
            builder.context(EastValidatorConstants.EAST_EXTRA_CONDITION, validatorProperties.getExtraCondition());
        }
        long start = System.nanoTime();
        Future<ValidateResult> future = validateBatchService.validate(builder.build(), entityFlux, consumer);
        // Blocks until the whole validation completes; a failure inside the service surfaces here
        // as an ExecutionException from get.
        ValidateResult result = future.get();
        long diff = System.nanoTime() - start;
        log.info("---- COUNT ----");
        Map<String, Long> count = result.getValidatedCount();
        count.forEach((entity, recordCount) -> log.info("Validate {} records for {}", recordCount, entity));
        // Throughput is records times 10^9 over elapsed nanoseconds, so 3,000,000 records in
        // 1,500,000,000 ns gives 2,000,000 per second.
        long total = count.values().stream().mapToLong(Long::valueOf).sum();
        log.info("Total {} records in {}, average {} per second",
                total,
                Duration.ofNanos(diff),
                total * 1_000_000_000L / diff);

        log.info("---- ERROR ----");
        Map<Rule, Long> errorCount = result.getErrorCount();
        log.info("Total {} errors", errorCount.values().stream().mapToLong(Long::longValue).sum());
        // Rules are listed from the most errors to the fewest.
        errorCount.entrySet()
                .stream()
                .sorted(Map.Entry.<Rule, Long>comparingByValue().reversed())
                .forEachOrdered(pair -> log.info("count={} --- {}", pair.getValue(), pair.getKey()));

        log.info("---- TIME ----");
        result.getValidatorTimedResult().forEach((validator, timedResult) -> {
            log.info("count={} duration={} average={} --- {}",
                    timedResult.getCount(), timedResult.getDuration(), timedResult.getAverageDuration(), validator);
        });

        log.info("---- CACHE ----");
        result.getValidatorCacheStats().forEach((validator, cacheStats) -> {
            log.info("{} --- {}", validator, cacheStats);
        });
    }

    @Language("SQL")
    private String defaultSql(String name) {
        Pair<String, String> tableAndCondition
                = EastJdbcExistsValidator.buildTableAndCondition(name,
                validatorProperties.getTableFormat(),
                validatorProperties.getExtraCondition());

        // The returned condition is placed after WHERE unchanged, so it must be a complete
        // predicate.
        return "SELECT * FROM " + tableAndCondition.getLeft() + " WHERE " + tableAndCondition.getRight();
    }

    @Language("SQL")
    @Contract(pure = true)
    private String deleteSql() {
        // The table name is joined into the text because identifiers cannot be JDBC parameters;
        // only the date and the table-name column value are bound.
        return "DELETE FROM " +
                validatorProperties.getImportTable() +
                " WHERE CJRQ_DATE = ? AND TABLE_NAME = ?";
    }
}
