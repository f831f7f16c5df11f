/*
 * Runs EastDefinitionConverter's main with no arguments and checks the SQL script it leaves in
 * east.sql in the working directory. The script has a RULE_SET section, a RULE_MAP section and a
 * RULE section of INSERT statements drawn from the rules it reads.
 */
package com.pelvotor.east.validate.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class EastDefinitionConverterTest {

    @Test
    void mainWritesRuleSetsMapsAndRulesOfTheBundledRules() throws IOException {
        // Relative path, so it resolves against the working directory, where main writes the file.
        Path eastSql = Paths.get("east.sql");
        try {
            EastDefinitionConverter.main(new String[0]);
            List<String> lines = Files.readAllLines(eastSql);

            // The file must have exactly 17 lines. containsSubsequence needs the listed lines in
            // this order but allows other lines between them. The YGB-0003 script shows its single
            // quotes doubled inside the SQL literal.
            assertThat(lines).hasSize(3 + 2 + 6 + 6).containsSubsequence(
                    "-------- RULE_SET --------",
                    "INSERT INTO GP_QC_RULE_SET (DATA_ID, ENTITY, SOURCE) VALUES ('CBRC-JGXXB', 'JGXXB', 'CBRC');",
                    "INSERT INTO GP_QC_RULE_SET (DATA_ID, ENTITY, SOURCE) VALUES ('CBRC-YGB', 'YGB', 'CBRC');",
                    "-------- RULE_MAP --------",
                    "INSERT INTO GP_QC_RULE_MAP (DATA_ID, RULE_SET_ID, RULE_ID) VALUES ('CBRC-JGXXB-JGXXB-0001', 'CBRC-JGXXB', 'JGXXB-0001');",
                    "-------- RULE --------",
                    "INSERT INTO GP_QC_RULE (DATA_ID, RULE_MESSAGE, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, MIN_LENGTH, MAX_LENGTH, "
                            + "ENUMERATION, IN_ENTITY, IN_FIELD, SCRIPT) VALUES ('JGXXB-0002', '金融许可证号填写时应为15位', 'CBRC', "
                            + "'JRXKZH', '金融许可证号', 'Y', 15, 15, NULL, NULL, NULL, NULL);",
                    "INSERT INTO GP_QC_RULE (DATA_ID, RULE_MESSAGE, RULE_SOURCE, FIELD, FIELD_NAME, NULLABLE, MIN_LENGTH, MAX_LENGTH, "
                            + "ENUMERATION, IN_ENTITY, IN_FIELD, SCRIPT) VALUES ('YGB-0003', '员工状态为离职时离职日期不能为空', 'CBRC', "
                            + "'LZRQ', '离职日期', 'N', NULL, NULL, NULL, NULL, NULL, 'YGZT != ''2'' || isNotEmpty($value)');");
        } finally {
            // Deleted in finally so that a failed assertion does not leave east.sql behind for the
            // next run.
            Files.deleteIfExists(eastSql);
        }
    }
}
