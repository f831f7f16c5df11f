/*
 * Reads one error CSV file and bulk-inserts its rows into a database table through JDBC batches,
 * logging cumulative throughput after each batch and once at the end. importErrors parses the
 * file, splits the records into chunks and passes each chunk to the consumer built by subscriber,
 * which binds statement parameters per row and adds to a shared LongAdder count. The insert
 * statement text comes from EastBatchInsertConsumer.sql for the table given at construction and
 * stays fixed afterwards.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.data.qc.impl.util.StringHelper;
import com.pelvotor.data.qc.impl.util.ThroughputMeasurer;
import com.pelvotor.east.validate.impl.consumer.EastBatchInsertConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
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

public class EastErrorsImporter {

    private final static Logger log = LoggerFactory.getLogger(EastErrorsImporter.class);

    private final JdbcTemplate jdbcTemplate;
    private final String sql;

    @Contract(pure = true)
    public EastErrorsImporter(DataSource dataSource, String table) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.sql = EastBatchInsertConsumer.sql(table);
    }

    public void importErrors(Path errors) throws IOException {
        LongAdder adder = new LongAdder();
        long start = System.nanoTime();
        try (BufferedReader in = Files.newBufferedReader(errors, StandardCharsets.UTF_8)) {
            // The header names come from the Column enum, not from the file: columns are bound by
            // position in enum declaration order, and the file's first line is read as data rather
            // than skipped.
            Iterable<CSVRecord> records = CSVFormat.DEFAULT
                    .withHeader(Column.class)
                    .parse(in);
            // Batches of 10000 rows each become one JDBC batch; blockLast runs them on this thread,
            // so all inserts finish before the reader closes, and a failure is thrown here.
            Flux.fromIterable(records)
                    .buffer(10000)
                    .doOnNext(subscriber(errors, adder, start))
                    .blockLast();
        }
        long elapsed = System.nanoTime() - start;
        long count = adder.sum();
        log.info("DONE -- Import {} errors from {} in {}, {} per second",
                count,
                errors,
                Duration.ofNanos(elapsed),
                ThroughputMeasurer.perSecond(count, elapsed));
    }

    @Contract(pure = true)
    private Consumer<List<CSVRecord>> subscriber(Path errors, LongAdder adder, long start) {
        return records -> {
            // One batchUpdate runs per chunk, and getBatchSize tells the setter how many rows to
            // bind, so the last chunk of a 22500-row file (2500 rows) is sent with exactly 2500
            // rows.
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    CSVRecord record = records.get(i);
                    // Each inserted row gets a freshly generated id; the parameter positions
                    // follow the column order of the statement built by
                    // EastBatchInsertConsumer.sql, not the Column enum order.
                    ps.setString(1, StringHelper.uuid());
                    ps.setString(2, record.get(Column.PARTITION_ID)); // PARTITION_ID
                    ps.setString(3, record.get(Column.BATCH_ID)); // BATCH_ID
                    ps.setString(4, record.get(Column.ENTITY)); // ENTITY
                    ps.setString(5, record.get(Column.FIELD)); // FIELD
                    ps.setString(6, record.get(Column.RULE_ID)); // RULE_ID
                    ps.setString(7, record.get(Column.RECORD_ID)); // RECORD_ID
                }

                @Override
                public int getBatchSize() {
                    return records.size();
                }
            });
            // Counted only after batchUpdate returns, so the logged total includes only rows whose
            // batch was sent without an exception.
            adder.add(records.size());
            long elapsed = System.nanoTime() - start;
            long count = adder.sum();
            log.info("Import {} errors from {} in {}, {} per second",
                    count,
                    errors,
                    Duration.ofNanos(elapsed),
                    ThroughputMeasurer.perSecond(count, elapsed));
        };
    }

    /**
     * Declaration order decides which CSV position each name reads, so reordering the constants
     * remaps file columns; FIELD_VALUE is parsed but never inserted.
     */
    enum Column {
        BATCH_ID, // 批量 ID
        PARTITION_ID, // 分区（输入文件）
        RULE_ID, // 校验 ID
        ENTITY, // 表名
        FIELD, // 字段名
        RECORD_ID, // 记录 ID
        FIELD_VALUE, // 字段值
    }
}
