/*
 * Boots ValidatorApplication on an in-memory H2 database loaded from east-test.sql and exercises
 * the wired services. ValidateService checks a single record, ValidateBatchService writes through
 * BatchInsertConsumer with the counts asked for, and a custom consumer records each chunk of
 * errors it receives.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateBatchService;
import com.pelvotor.east.validate.api.ValidateError;
import com.pelvotor.east.validate.api.ValidateErrorBatchConsumer;
import com.pelvotor.east.validate.api.ValidateResult;
import com.pelvotor.east.validate.api.ValidateService;
import com.pelvotor.east.validate.impl.consumer.BatchInsertConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import reactor.core.publisher.Flux;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The services as ValidatorApplication wires them, with the bundled rules that CsvRulesLoader loaded.
 */
@SpringBootTest(classes = ValidatorApplication.class, properties = {
        "spring.datasource.url=jdbc:h2:mem:services;MODE=Oracle",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:east-test.sql",
        "east.validator.batchId=20200710",
        "east.validator.partitionId=A",
        "east.validator.output="})
class ValidateServicesTest {

    @Autowired
    private ValidateService validateService;

    @Autowired
    private ValidateBatchService validateBatchService;

    @Autowired
    private BatchInsertConsumer batchInsertConsumer;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void validatesOneRecord() {
        // YGZT 2 with an empty LZRQ breaks YGB-0003, and SFZH 12345 breaks YGB-0002. NBJGH A
        // passes in partition A.
        Map<String, Object> record = new HashMap<>();
        record.put("NBJGH", "A");
        record.put("SFZH", "12345");
        record.put("YGZT", "2");
        record.put("LZRQ", "");
        assertThat(validateService.validate("20200710", "A", "YGB", record))
                .extracting(Rule::getId).containsExactly("YGB-0002", "YGB-0003");

        // NBJGH "A" is an organisation of partition A only.
        record.put("SFZH", null);
        // Status 1 satisfies YGB-0003 and a null SFZH passes YGB-0002. In partition B only the
        // NBJGH lookup, YGB-0001, fails.
        record.put("YGZT", "1");
        assertThat(validateService.validate("20200710", "B", "YGB", record))
                .extracting(Rule::getId).containsExactly("YGB-0001");
    }

    @Test
    void validatesTablesIntoTheErrorsTableWithTheCountsAskedFor() throws Exception {
        // Only FETCHED_COUNT and ERROR_COUNT are asked for, so the other maps in the result stay
        // empty.
        ValidateResult result = validateBatchService.validate("20200710", "A",
                List.of(Pair.of("JGXXB", "SELECT * FROM EAST_FILE_JGXXB WHERE CJRQ_DATE = :batchId AND ORG_ID = :partitionId")),
                batchInsertConsumer, ValidateBatchService.Option.FETCHED_COUNT, ValidateBatchService.Option.ERROR_COUNT).get();

        // Two JGXXB rows of batch 20200710 and partition A match the query.
        assertThat(result.getFetchedCount()).isEqualTo(Map.of("JGXXB", 2L));
        // Three rules fail once each, all on record J2, as the error rows below confirm.
        assertThat(result.getErrorCount()).hasSize(3).containsValues(1L);
        assertThat(result.getValidatedCount()).isEmpty();
        assertThat(result.getValidatorCacheStats()).isEmpty();
        assertThat(result.getValidatorTimedResult()).isEmpty();
        // ORG_ID comes from partition id A, and FIELD_NAME holds the field code, not the display
        // name.
        assertThat(jdbcTemplate.queryForList(
                "SELECT ORG_ID || ',' || RULE_ID || ',' || FIELD_NAME FROM EAST_CBRC_CHECK_ERRORS WHERE RECORD_ID = 'J2'", String.class))
                .containsExactlyInAnyOrder("A,JGXXB-0001,NBJGH", "A,JGXXB-0002,JRXKZH", "A,JGXXB-0003,YYZT");
    }

    @Test
    void batchConsumerGetsChunksAndOtherConsumersOneErrorAtATime() throws Exception {
        // Chunk size 2 groups the five errors as 2, 2, 1. Chunk size 1 hands them over one at a
        // time.
        Chunks chunks = new Chunks(2);
        validateBatchService.validate("20200710", "A", fiveErrors(), chunks).get();
        assertThat(chunks).extracting(List::size).containsExactly(2, 2, 1);

        Chunks single = new Chunks(1);
        validateBatchService.validate("20200710", "A", fiveErrors(), single).get();
        assertThat(single).extracting(List::size).containsExactly(1, 1, 1, 1, 1);
    }

    /**
     * Five JGXXB records that break only JGXXB-0001: NBJGH is missing.
     */
    private static Flux<Pair<String, Flux<Map<String, Object>>>> fiveErrors() {
        return Flux.just(Pair.of("JGXXB", Flux.fromStream(IntStream.range(0, 5)
                .mapToObj(i -> Map.<String, Object>of("DATA_ID", "R" + i, "YYZT", "01")))));
    }

    // CopyOnWriteArrayList lets accept be called from any thread while the test reads the chunks
    // afterwards. Each element is one chunk as it was delivered.
    private static class Chunks extends CopyOnWriteArrayList<List<ValidateError>> implements ValidateErrorBatchConsumer {
        private final int chunkSize;

        Chunks(int chunkSize) {
            this.chunkSize = chunkSize;
        }

        /**
         * The size the service groups errors into before each accept call.
         */
        @Override
        public int getChunkSize() {
            return chunkSize;
        }

        @Override
        public void accept(List<ValidateError> errors) {
            add(errors);
        }
    }
}
