/*
 * Looks up 10,000 numbers, counts the matching TEST_TABLE rows for each number, and writes those
 * counts back into TEST_TABLE in batches of ten. It does this through a Reactor pipeline that runs
 * over parallel schedulers. FluxJdbcTemplate supplies one Flux per number, and the blocking
 * JdbcTemplate does the count queries and the batch inserts. The Spring runner hook is empty, so
 * the work happens only when test() is called.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.impl.db.FluxJdbcTemplate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

@Component
public class TestRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(TestRunner.class);

    private final DataSource dataSource;
    private final FluxJdbcTemplate fluxJdbcTemplate;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Both templates wrap the same DataSource, so the lookups, counts and inserts all reach one
     * database.
     */
    public TestRunner(DataSource dataSource) {
        this.dataSource = dataSource;
        this.fluxJdbcTemplate = new FluxJdbcTemplate(dataSource);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {

    }

    public void test() throws Exception {
        List<Flux<Integer>> list = new ArrayList<>();
        int total = 10000;
        int batch = 10;
        for (int i = 0; i < total; i++) {
            // The loop index is concatenated into the SQL, so query i selects the literal i,
            // giving values 0 through 9999.
            list.add(fluxJdbcTemplate.queryForObject("SELECT " + i + " FROM DUAL", Integer.class));
        }
        // one count-down per buffered batch
        CountDownLatch latch = new CountDownLatch(total / batch);
        // flatMap on parallel rails emits counts in no fixed order; sequential() merges the rails
        // before buffer(batch) groups them ten per list.
        Flux.fromIterable(list).
                subscribeOn(Schedulers.parallel()).parallel().runOn(Schedulers.parallel()).
                flatMap(it -> it).
                map(it -> jdbcTemplate.queryForObject("SELECT COUNT(1) FROM TEST_TABLE WHERE ID = ?", new Object[]{it}, Integer.class)).
                sequential().buffer(batch).
                doOnNext(it -> {
                    log.info("{}", it);
                    // JDBC calls setValues for each index from 0 to size minus one, binding that
                    // buffered count as the single column.
                    jdbcTemplate.batchUpdate("INSERT INTO TEST_TABLE VALUES (?)", new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                            preparedStatement.setInt(1, it.get(i));
                        }

                        @Override
                        public int getBatchSize() {
                            return it.size();
                        }
                    });
                    log.info("{} into database", it);

                    // Counts down once per buffered list, including a shorter final list if total
                    // were not a multiple of batch.
                    latch.countDown();
                }).
                blockLast();
        // blockLast has waited for all 10000 / 10 = 1000 batches, or thrown the first failure.
        latch.await();
        TimeUnit.MINUTES.sleep(1);
    }
}
