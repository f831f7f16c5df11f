/*
 * Checks the two lookups JdbcExistsValidatorFactory builds against EAST_FILE_T. By default a
 * lookup filters on batch and partition. With the four-argument constructor it filters on batch
 * and DATA_FLAG 'O' instead.
 */
package com.pelvotor.east.validate.impl.value.exists;

import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.MapValidateContext;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class JdbcExistsValidatorFactoryTest {

    @Test
    void looksInThePartitionOrInOriginalRowsWithoutPartitionColumn() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:exists;DB_CLOSE_DELAY=-1");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.execute("CREATE TABLE EAST_FILE_T (CJRQ_DATE VARCHAR(8), ORG_ID VARCHAR(8), DATA_FLAG VARCHAR(1), ID VARCHAR(8))");
        // Row a is batch 20200710, org A, flag O. Row b is the same batch, org B, flag D. Row c
        // belongs to the earlier batch.
        jdbcTemplate.update("INSERT INTO EAST_FILE_T VALUES ('20200710', 'A', 'O', 'a'), ('20200710', 'B', 'D', 'b'), ('20200709', 'B', 'O', 'c')");

        Validator byPartition = new JdbcExistsValidatorFactory(dataSource).build("T", "ID");
        Validator byFlag = new JdbcExistsValidatorFactory(dataSource, null, null, "").build("T", "ID");

        assertThat(byPartition.toString()).contains("FROM EAST_FILE_T WHERE ID = :value AND CJRQ_DATE = :batchId AND ORG_ID = :partitionId");
        assertThat(byFlag.toString()).contains("FROM EAST_FILE_T WHERE ID = :value AND CJRQ_DATE = :batchId AND DATA_FLAG = 'O'");
        // Partition B of 20200710 holds only b, and the flag-O rows of that batch hold only a. c's
        // batch never matches.
        for (String value : new String[]{"a", "b", "c"}) {
            assertThat(byPartition.validate(MapValidateContext.of("20200710", "B", "U"), Map.of(), value)).isEqualTo(value.equals("b"));
            assertThat(byFlag.validate(MapValidateContext.of("20200710", null, "U"), Map.of(), value)).isEqualTo(value.equals("a"));
        }
    }
}
