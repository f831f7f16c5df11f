/*
 * Reads a validation-error CSV whose columns follow the Column order and inserts each row into a
 * database table with JDBC batch inserts. importErrors parses the file lazily and groups records
 * into lists of 100000. The subscriber consumer runs one batchUpdate per list, adds the list size
 * to a shared LongAdder and logs the running throughput. The insert text comes from
 * BatchInsertConsumer.sql for the configured table, and each row gets a newly generated id as its
 * first parameter.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.impl.consumer.BatchInsertConsumer;
import com.pelvotor.east.validate.impl.value.timed.ThroughputMeasurer;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import reactor.core.publisher.Flux;

/**
 * 导入验证结果
 */
public class ErrorsImporter {
    private static final Logger log = LoggerFactory.getLogger(ErrorsImporter.class);
    /**
     * Nanoseconds in one second, used to turn a nanosecond elapsed time into a per-second rate.
     */
    private static final long SECOND = TimeUnit.SECONDS.toNanos(1);
    private final JdbcTemplate jdbcTemplate;
    private final String sql;

    @Contract(pure = true)
    public ErrorsImporter(DataSource dataSource, String table) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.sql = BatchInsertConsumer.sql(table);
    }

    public void importErrors(Path errors) throws IOException {
        LongAdder adder = new LongAdder();
        long start = System.nanoTime();
        try (BufferedReader reader = Files.newBufferedReader(errors, StandardCharsets.UTF_8)) {
            // Records are inserted in batches of 100000; the subscription runs while the reader is
            // still open, since the parser reads lazily from it. blockLast throws a failed batch or
            // line.
            Flux.fromIterable(CSVFormat.DEFAULT.withHeader(Column.class).parse(reader)).buffer(100000).doOnNext(subscriber(errors, adder, start)).blockLast();
        }
        // Elapsed time covers parsing and every batch insert, measured from before the file was
        // opened.
        long elapsed = System.nanoTime() - start;
        long total = adder.sum();
        log.info("DONE -- Import {} errors from {} in {}, {} per second", total, errors, Duration.ofNanos(elapsed), ThroughputMeasurer.perSecond(total, elapsed));
    }

    @Contract(pure = true)
    private Consumer<List<CSVRecord>> subscriber(Path errors, LongAdder adder, long start) {
        return list -> {
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    // Spring calls this for i from 0 to getBatchSize() - 1, so each index maps to
                    // one record of the current list.
                    CSVRecord record = list.get(i);
                    // The parameter positions must match the column order of the statement built
                    // by BatchInsertConsumer.sql. FIELD_VALUE is named as a header but never
                    // bound.
                    ps.setString(1, BatchInsertConsumer.uuid());
                    // Values are looked up by enum name, which withHeader(Column.class) maps to
                    // file column positions in declaration order.
                    ps.setString(2, record.get(Column.PARTITION_ID));
                    ps.setString(3, record.get(Column.BATCH_ID));
                    ps.setString(4, record.get(Column.TABLE_NAME));
                    ps.setString(5, record.get(Column.FIELD_NAME));
                    ps.setString(6, record.get(Column.RULE_ID));
                    ps.setString(7, record.get(Column.RECORD_ID));
                }

                @Override
                public int getBatchSize() {
                    return list.size();
                }
            });
            // The adder is shared across batches, so total is the running count since importErrors
            // began.
            adder.add(list.size());
            // Rate example: 200000 rows after 4 s of elapsed time gives 200000 * 1000000000 /
            // 4000000000 = 50000 per second.
            long elapsed = System.nanoTime() - start;
            long total = adder.sum();
            log.info("Import {} errors from {}, {} per second", total, errors, total * SECOND / elapsed);
        };
    }

    /**
     * Declaration order is the CSV column order: BATCH_ID is the first column, RECORD_ID the sixth
     * and FIELD_VALUE the last. Reordering the constants changes which file column each name
     * reads.
     */
    enum Column {
        /**
         * 验证批次
         *
         */
        BATCH_ID,
        /**
         * 分区
         *
         */
        PARTITION_ID,
        /**
         * 验证出错的规则
         *
         */
        RULE_ID,
        /**
         * 验证出错的表名
         *
         */
        TABLE_NAME,
        /**
         * 验证出错的字段
         *
         */
        FIELD_NAME,
        /**
         * 验证出错的记录
         *
         */
        RECORD_ID,
        /**
         * 验证出错的字段值
         *
         */
        FIELD_VALUE
    }
}
