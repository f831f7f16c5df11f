/*
 * Fills an Oracle-mode H2 GP_BM_CHECK_CONFIG table with five check rows, runs OldConverter.convert
 * and checks the old.sql it writes. The file holds rule-set inserts per check group, GP_QC_RULE
 * inserts per row, then rule-map inserts that link them. old.sql is deleted after each test.
 */
package com.pelvotor.east.validate.runner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class OldConverterTest {

    /**
     * Relative path, so it resolves against the working directory, where convert leaves the file.
     */
    private final Path oldSql = Paths.get("old.sql");

    @AfterEach
    void deleteOldSql() throws IOException {
        Files.deleteIfExists(oldSql);
    }

    @Test
    void convertWritesRuleSetsRulesAndMaps() throws IOException {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:old;DB_CLOSE_DELAY=-1;MODE=Oracle");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.execute("CREATE TABLE GP_BM_CHECK_CONFIG (DATA_ID VARCHAR(8), CK_GROUP VARCHAR(8), CK_COLUMN VARCHAR(20),"
                + " CK_COLUMN_COMMENT VARCHAR(20), CK_NULL_MESSAGE VARCHAR(20), CK_NULL_TYPE VARCHAR(1), CK_NULL_FUN VARCHAR(200),"
                + " CK_DATATYPE VARCHAR(1), CK_LENGTH VARCHAR(10), CK_BORDER VARCHAR(20), CK_REG_EXPRESS VARCHAR(20),"
                + " CK_VALIDITY_TYPE VARCHAR(1), CK_VALIDITY_FUN VARCHAR(200), CHECK_RULE_NO VARCHAR(10))");
        // C1: CK_NULL_TYPE 2 becomes NULLABLE 'N', and data type 6 with CK_LENGTH 1:32 becomes
        // MIN_LENGTH 1 and MAX_LENGTH 32. Its CHECK_RULE_NO R1 goes to RSV2.
        jdbcTemplate.update("INSERT INTO GP_BM_CHECK_CONFIG (DATA_ID, CK_GROUP, CK_COLUMN, CK_COLUMN_COMMENT, CK_NULL_TYPE, CK_DATATYPE, CK_LENGTH, CHECK_RULE_NO)"
                + " VALUES ('C1', 'LOAN', 'loanNo', 'No', '2', '6', '1:32', 'R1')");
        // C2: data type 1 becomes NUMBER, and length 5:2 becomes MAX_PRECISION 7 (5 + 2) with
        // scale 0 to 2. CK_BORDER 0:50000 gives MIN_VALUE 0 and MAX_VALUE 50000.
        jdbcTemplate.update("INSERT INTO GP_BM_CHECK_CONFIG (DATA_ID, CK_GROUP, CK_COLUMN, CK_COLUMN_COMMENT, CK_NULL_TYPE, CK_DATATYPE, CK_LENGTH, CK_BORDER)"
                + " VALUES ('C2', 'LOAN', 'loanAmt', 'Amount', '1', '1', '5:2', '0:50000')");
        // C3: data type 9 turns CK_BORDER A,B into ENUMERATION 'A,B'.
        jdbcTemplate.update("INSERT INTO GP_BM_CHECK_CONFIG (DATA_ID, CK_GROUP, CK_COLUMN, CK_COLUMN_COMMENT, CK_NULL_TYPE, CK_DATATYPE, CK_BORDER)"
                + " VALUES ('C3', 'LOAN', 'loanType', 'Type', '1', '9', 'A,B')");
        // C4: COUNT(1) becomes 1, :"v_corpid" becomes :$CORP_ID and :"custId" becomes :CUST_ID.
        // With no column comment, CK_NULL_MESSAGE Customer fills FIELD_NAME.
        jdbcTemplate.update("INSERT INTO GP_BM_CHECK_CONFIG (DATA_ID, CK_GROUP, CK_COLUMN, CK_NULL_MESSAGE, CK_NULL_TYPE, CK_DATATYPE, CK_VALIDITY_TYPE, CK_VALIDITY_FUN)"
                + " VALUES ('C4', 'CUST', 'custId', 'Customer', '1', '6', '3', 'SELECT COUNT(1) FROM CUST WHERE CORP_ID = :\"v_corpid\" AND CUST_ID = :\"custId\"')");
        // No field name, no data type, and a validity query that cannot be converted on a row to confirm by hand.
        jdbcTemplate.update("INSERT INTO GP_BM_CHECK_CONFIG (DATA_ID, CK_GROUP, CK_COLUMN, CK_NULL_TYPE, CK_VALIDITY_TYPE, CK_VALIDITY_FUN)"
                + " VALUES ('C5', 'OTHER', 'note', '3', '3', 'COUNT')");

        new OldConverter(dataSource).convert();

        List<String> lines = Files.readAllLines(oldSql);
        // Rule sets are UI- plus the group, sorted. Each rule id is BANK-BASIC-group-column with
        // the camel-case column in upper snake case, and rules are sorted by id. RSV1 keeps the
        // source DATA_ID.
        assertThat(lines.subList(0, 10)).containsExactly(
                "-------- GP_QC_RULE_SET --------",
                "INSERT INTO GP_QC_RULE_SET (DATA_ID) VALUES ('UI-CUST');",
                "INSERT INTO GP_QC_RULE_SET (DATA_ID) VALUES ('UI-LOAN');",
                "INSERT INTO GP_QC_RULE_SET (DATA_ID) VALUES ('UI-OTHER');",
                "-------- GP_QC_RULE --------",
                "INSERT INTO GP_QC_RULE (DATA_ID, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, SQL, RSV1) VALUES ('BANK-BASIC-CUST-CUST_ID',"
                        + " 'GP_BM_CHECK_CONFIG', 'CUST_ID', 'Customer', 'Y', 'SELECT 1 FROM CUST WHERE CORP_ID = :$CORP_ID AND CUST_ID = :CUST_ID', 'C4');",
                "INSERT INTO GP_QC_RULE (DATA_ID, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, TYPE_ID, MAX_PRECISION, MIN_SCALE, MAX_SCALE, MIN_VALUE, MAX_VALUE, RSV1)"
                        + " VALUES ('BANK-BASIC-LOAN-LOAN_AMT', 'GP_BM_CHECK_CONFIG', 'LOAN_AMT', 'Amount', 'Y', 'NUMBER', 7, 0, 2, 0, 50000, 'C2');",
                "INSERT INTO GP_QC_RULE (DATA_ID, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, MIN_LENGTH, MAX_LENGTH, RSV1, RSV2)"
                        + " VALUES ('BANK-BASIC-LOAN-LOAN_NO', 'GP_BM_CHECK_CONFIG', 'LOAN_NO', 'No', 'N', 1, 32, 'C1', 'R1');",
                "INSERT INTO GP_QC_RULE (DATA_ID, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, ENUMERATION, RSV1)"
                        + " VALUES ('BANK-BASIC-LOAN-LOAN_TYPE', 'GP_BM_CHECK_CONFIG', 'LOAN_TYPE', 'Type', 'Y', 'A,B', 'C3');",
                "INSERT INTO GP_QC_RULE (DATA_ID, RULE_SOURCE, FIELD, NULLABLE, RULE_DESC, RSV1)"
                        + " VALUES ('BANK-BASIC-OTHER-NOTE', 'GP_BM_CHECK_CONFIG', 'NOTE', 'Y', 'TO_BE_CONFIRMED', 'C5');");
        assertThat(lines.get(10)).isEqualTo("-------- GP_QC_RULE_MAP --------");
        // Map ids are 32 hex characters, so only their shape is checked. The back-reference ties
        // each rule to the set of its own group.
        assertThat(lines.subList(11, lines.size())).hasSize(5).allMatch(line -> line.matches(
                "INSERT INTO GP_QC_RULE_MAP \\(DATA_ID, RULE_SET_ID, RULE_ID\\) VALUES \\('[0-9A-F]{32}', 'UI-(CUST|LOAN|OTHER)', 'BANK-BASIC-\\1-[A-Z_]+'\\);"));
    }
}
