/*
 * Runs ValidatorApplication end to end through SpringApplication.run with command-line arguments.
 * Runs cover validating the JGXXB and YGB tables into an errors CSV (with and without a Berkeley
 * DB cache) and refusing a table without a name. Others import error CSV files, given as plain
 * arguments, into EAST_CBRC_CHECK_ERRORS, with --delete first clearing the batch rows of the
 * listed tables.
 */
package com.pelvotor.east.validate.runner;

import com.google.common.collect.ObjectArrays;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Starts ValidatorApplication as its command line does, each time on a new H2 database loaded with
 * east-test.sql.
 */
class ValidatorApplicationTest {

    /**
     * Expected CSV lines for partition A: batch, org, rule, table, field, record id and the
     * checked value, which is empty when the value is missing.
     */
    private static final String[] ORG_A_ERRORS = {
            "20200710,A,JGXXB-0001,JGXXB,NBJGH,J2,",
            "20200710,A,JGXXB-0002,JGXXB,JRXKZH,J2,B1",
            "20200710,A,JGXXB-0003,JGXXB,YYZT,J2,09",
            "20200710,A,YGB-0001,YGB,NBJGH,Y1,Z",
            "20200710,A,YGB-0002,YGB,SFZH,Y1,12345",
            "20200710,A,YGB-0003,YGB,LZRQ,Y1,"};

    @TempDir
    Path dir;

    private static ConfigurableApplicationContext run(String... args) {
        // A random database name gives every run its own fresh H2 database, so rows imported in
        // one run cannot show up in another.
        String[] database = {
                "--spring.datasource.url=jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=Oracle",
                "--spring.sql.init.mode=always",
                "--spring.sql.init.schema-locations=classpath:east-test.sql",
                "--east.validator.batchId=20200710"};
        return SpringApplication.run(ValidatorApplication.class, ObjectArrays.concat(database, args, String.class));
    }

    private List<String> validate(String... args) throws IOException {
        Path output = dir.resolve("errors.csv");
        String[] tables = {
                "--east.validator.output=" + output,
                "--east.validator.table[0].name=JGXXB",
                "--east.validator.table[1].name=YGB"};
        run(ObjectArrays.concat(tables, args, String.class)).close();
        return Files.readAllLines(output);
    }

    /**
     * Reads the stored errors back as comma-joined strings, laid out like the CSV lines without
     * the value column.
     */
    private static List<String> errorsTable(ConfigurableApplicationContext context) {
        return new JdbcTemplate(context.getBean(DataSource.class)).queryForList(
                "SELECT CJRQ_DATE || ',' || ORG_ID || ',' || RULE_ID || ',' || TABLE_NAME || ',' || FIELD_NAME || ',' || RECORD_ID"
                        + " FROM EAST_CBRC_CHECK_ERRORS", String.class);
    }

    @Test
    void validatesTheRowsOfThePartitionOnly() throws IOException {
        assertThat(validate("--east.validator.partitionId=A")).containsExactlyInAnyOrder(ORG_A_ERRORS);
    }

    @Test
    void validatesOriginalRowsOfAllPartitionsWithoutPartitionId() throws IOException {
        // Without a partition id the org column is empty and more rows are checked. J3 adds a YYZT
        // error that partition A does not have.
        assertThat(validate()).containsExactlyInAnyOrder(
                "20200710,,JGXXB-0001,JGXXB,NBJGH,J2,",
                "20200710,,JGXXB-0002,JGXXB,JRXKZH,J2,B1",
                "20200710,,JGXXB-0003,JGXXB,YYZT,J2,09",
                "20200710,,JGXXB-0003,JGXXB,YYZT,J3,",
                "20200710,,YGB-0001,YGB,NBJGH,Y1,Z",
                "20200710,,YGB-0002,YGB,SFZH,Y1,12345",
                "20200710,,YGB-0003,YGB,LZRQ,Y1,");
    }

    @Test
    void berkeleyDbCacheGivesTheSameErrors() throws IOException {
        Path cache = dir.resolve("cache");
        assertThat(validate("--east.validator.partitionId=A", "--east.validator.cachePath=" + cache))
                .containsExactlyInAnyOrder(ORG_A_ERRORS);
        // The cache is kept under cachePath, then batch id, then partition id.
        assertThat(cache.resolve("20200710").resolve("A")).isDirectory();
    }

    @Test
    void refusesTableWithoutName() {
        // A table entry that sets only sql fails startup on its null name.
        assertThatThrownBy(() -> run("--east.validator.table[0].sql=SELECT 1 FROM DUAL"))
                .hasStackTraceContaining("{name} must not be null");
    }

    @Test
    void importsErrorFilesAfterDeletingTheBatchRowsOfTheTables() throws IOException {
        Path errors = dir.resolve("errors.csv");
        // Imports two of the expected error lines. They add rows J2 and Y1 next to the J0, Y0 and
        // earlier-batch rows that east-test.sql already holds.
        Files.write(errors, List.of(ORG_A_ERRORS[0], ORG_A_ERRORS[4]));

        try (ConfigurableApplicationContext context = run(errors.toString())) {
            assertThat(errorsTable(context)).containsExactlyInAnyOrder(
                    "20200710,A,JGXXB-0001,JGXXB,NBJGH,J0",
                    "20200710,A,YGB-0002,YGB,SFZH,Y0",
                    "20200709,A,JGXXB-0001,JGXXB,NBJGH,J0",
                    "20200710,A,JGXXB-0001,JGXXB,NBJGH,J2",
                    "20200710,A,YGB-0002,YGB,SFZH,Y1");
        }
        // With --delete and table JGXXB, only the 20200710 JGXXB row J0 is removed before the
        // import. The YGB rows and the 20200709 row stay, and the file's two rows are imported
        // into this fresh database as well.
        try (ConfigurableApplicationContext context = run("--east.validator.table[0].name=JGXXB", "--delete", errors.toString())) {
            assertThat(errorsTable(context)).containsExactlyInAnyOrder(
                    "20200710,A,YGB-0002,YGB,SFZH,Y0",
                    "20200709,A,JGXXB-0001,JGXXB,NBJGH,J0",
                    "20200710,A,JGXXB-0001,JGXXB,NBJGH,J2",
                    "20200710,A,YGB-0002,YGB,SFZH,Y1");
        }
    }

    @Test
    void failsWhenARowCannotBeImported() throws IOException {
        Path errors = dir.resolve("errors.csv");
        // The record id is longer than the RECORD_ID column allows, so the insert fails and the
        // error reaches the caller of run.
        Files.write(errors, List.of("20200710,A,JGXXB-0001,JGXXB,NBJGH,J2-A-RECORD-ID-LONGER-THAN-THE-COLUMN,"));

        assertThatThrownBy(() -> run(errors.toString())).hasStackTraceContaining("Value too long for column \"RECORD_ID");
    }
}
