/*
 * Runs once after startup and picks a mode from the command-line non-option arguments. With none,
 * it builds a named query for each configured table and streams the rows through
 * ValidateDataHelper into the batch validation service. Each error is written to a CSV or
 * discarded, and the run ends by logging counts, error frequencies, validator timings and cache
 * statistics. With file arguments, it can first delete earlier imported rows for the batch and the
 * listed tables, then imports each file in turn with ErrorsImporter.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateBatchService;
import com.pelvotor.east.validate.api.ValidateError;
import com.pelvotor.east.validate.api.ValidateResult;
import com.pelvotor.east.validate.impl.ValidateDataHelper;
import com.pelvotor.east.validate.impl.consumer.BatchCsvConsumer;
import com.pelvotor.east.validate.impl.db.NamedSql;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

/**
 * 验证程序
 * <p>
 * 1. 不带文件参数运行,对指定批次、分区号的数据进行验证,验证结果输出到 {output}
 * <code>java -jar target/validator.jar --east.validator.batchId=20200710 --east.validator.partitionId=1013005</code>
 * <p>
 * 2. 查询指定的表, 需要指定 import-table, batch-id, table[].name
 * <p>
 * 3. 运行时输入一个或多个 CSV 文件路径,将验证结果导入到 {importTable} 中
 * <code>java -jar target/validator.jar --east.validator.importTable=EAST_TEST_CHECK_ERRORS --east.validator.batchId=20200710 errors1.csv errors2.csv</code>
 * <p>
 * 4. 导入时指定 --delete 参数, 先删除该批次下 table[].name 各表上次导入的数据
 * {@code java -jar target/validator.jar --east.validator.importTable=EAST_TEST_CHECK_ERRORS --east.validator.batchId=20200710 --east.validator.table[0].name=B1043 --delete errors1.csv }
 */
@Component
public class ValidatorRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(ValidatorRunner.class);
    private final JdbcTemplate jdbcTemplate;
    private final ErrorsImporter errorsImporter;
    private final ValidateBatchService validateBatchService;
    private final ValidateDataHelper validateDataHelper;
    private final ValidatorProperties validatorProperties;

    @Contract(pure = true)
    public ValidatorRunner(DataSource dataSource,
                           ErrorsImporter errorsImporter,
                           ValidateBatchService validateBatchService,
                           ValidateDataHelper validateDataHelper,
                           ValidatorProperties validatorProperties) {
        // A separate JdbcTemplate over the same DataSource, used only for the delete statements.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.validateBatchService = validateBatchService;
        this.validatorProperties = validatorProperties;
        this.validateDataHelper = validateDataHelper;
        this.errorsImporter = errorsImporter;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Non-option arguments are those not starting with "--". For example, "--delete
        // errors1.csv errors2.csv" gives two paths, and delete is an option.
        List<String> errors = args.getNonOptionArgs();
        if (errors.isEmpty()) {
            validate();
            return;
        }
        // Deletion runs before any file is imported, so it never removes rows added by this run.
        // With no tables listed, it issues no statements.
        if (args.containsOption("delete")) {
            delete();
        }
        // Files are imported in argument order; an exception from one file leaves run, and later
        // files are not imported.
        for (String error : errors) {
            errorsImporter.importErrors(Paths.get(error));
        }
    }

    private void delete() {
        final String sql = deleteSql();
        log.info("Run sql [{}]", sql);
        // One DELETE per table name, binding the batch id and the table name as the two positional
        // parameters.
        validatorProperties.getTable().stream().map(ValidatorProperties.Table::getName).forEach(s -> {
            log.info("With parameter [{}, {}]", validatorProperties.getBatchId(), s);
            jdbcTemplate.update(sql, validatorProperties.getBatchId(), s);
        });
    }

    private void validate() throws Exception {
        Consumer<ValidateError> consumer;
        // An empty output setting swaps in a consumer that drops every error; counts and
        // statistics are still gathered.
        if (StringUtils.hasLength(validatorProperties.getOutput())) {
            consumer = new BatchCsvConsumer(Paths.get(validatorProperties.getOutput()));
        } else {
            consumer = (ValidateError validateError) -> {
            };
        }

        Flux<NamedSql> sqlFlux = Flux.fromIterable(validatorProperties.getTable())
                .map(table -> {
                    // A table's own SQL takes precedence; only a missing one falls back to
                    // defaultSql.
                    String sql = table.getSql();
                    if (sql == null) {
                        sql = defaultSql(table.getName());
                    }
                    // Both parameters are always put, and the partition id may be null, which
                    // HashMap allows as a value.
                    Map<String, String> params = new HashMap<>();
                    params.put(ValidatorConstants.PARAM_BATCH_ID, validatorProperties.getBatchId());
                    params.put(ValidatorConstants.PARAM_PARTITION_ID, validatorProperties.getPartitionId());
                    return NamedSql.of(table.getName(), sql, params);
                })
                .doOnNext(namedSql -> log.info("{}", namedSql));
        Flux<Pair<String, Flux<Map<String, Object>>>> tableFlux = validateDataHelper.convert(sqlFlux, validatorProperties.getLimit());

        log.info("---- VALIDATE ----");
        // The clock starts here because the Flux above is lazy: the queries run inside validate,
        // so their time is included.
        final long start = System.nanoTime();
        Future<ValidateResult> future = validateBatchService.validate(validatorProperties.getBatchId(),
                validatorProperties.getPartitionId(),
                tableFlux,
                consumer, ValidateBatchService.Option.VALIDATED_COUNT,
                ValidateBatchService.Option.ERROR_COUNT,
                ValidateBatchService.Option.CACHE_STATS,
                ValidateBatchService.Option.TIMED_VALIDATOR);
        // Blocks until every table is finished. A failure inside validation surfaces here as an
        // ExecutionException.
        ValidateResult result = future.get();
        final long diff = System.nanoTime() - start;
        log.info("---- COUNT ----");
        Map<String, Long> count = result.getValidatedCount();
        count.forEach((table, recordCount) -> log.info("Validate {} records for {}", recordCount, table));
        long total = count.values().stream().mapToLong(Long::valueOf).sum();
        // Rate example: 3000000 records in 60 s gives 3000000 * 1000000000 / 60000000000 = 50000
        // per second.
        log.info("Total {} records in {}, average {} per second", total, Duration.ofNanos(diff), total * 1000000000L / diff);
        log.info("---- ERROR ----");
        Map<Rule, Long> errorCount = result.getErrorCount();
        log.info("Total {} errors", errorCount.values().stream().mapToLong(Long::longValue).sum());
        // Sorted by count in descending order, so the rule with the most errors is logged first.
        errorCount.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getValue,
                        Comparator.reverseOrder()))
                .forEachOrdered(pair -> log.info("count={} --- {}", pair.getValue(), pair.getKey()));
        log.info("---- TIME ----");
        result.getValidatorTimedResult().forEach((validator, timedResult) ->
                log.info("count={} duration={} --- {}", timedResult.getCount(), timedResult.getDuration(), validator));
        log.info("---- CACHE ----");
        final Map<Object, CacheStats> cacheStats = result.getValidatorCacheStats();
        cacheStats.forEach((validator, stats) -> log.info("{} --- {}", validator, stats));
    }

    /**
     * Example: with no prefix, table B1043 and partition 1013005, this yields SELECT * FROM plus
     * DEFAULT_TABLE_PREFIX plus "B1043 WHERE CJRQ_DATE = :batchId AND ORG_ID = :partitionId". With
     * no partition id (null or empty), the filter becomes DATA_FLAG = 'O' instead.
     */
    private String defaultSql(String table) {
        StringBuilder builder = new StringBuilder();
        String prefix = validatorProperties.getTablePrefix();
        builder.append("SELECT * FROM ").append(prefix == null ? ValidatorConstants.DEFAULT_TABLE_PREFIX : prefix).append(table).append(" WHERE CJRQ_DATE = :batchId");
        if (StringUtils.isEmpty(validatorProperties.getPartitionId())) {
            builder.append(" AND DATA_FLAG = 'O'");
        } else {
            builder.append(" AND ORG_ID = :partitionId");
        }
        return builder.toString();
    }

    @Contract(pure = true)
    private String deleteSql() {
        // The table name can't be a bind parameter, so it is formatted into the text; the batch id
        // and table name are bound as the two ? values.
        return String.format("DELETE FROM %s WHERE CJRQ_DATE = ? AND TABLE_NAME = ?", validatorProperties.getImportTable());
    }
}
