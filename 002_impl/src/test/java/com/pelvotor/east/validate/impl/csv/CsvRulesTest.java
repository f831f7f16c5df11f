/*
 * Covers the CSV rule loader. CsvRules.main and EastCsvRules.main both print one
 * EAST_CBRC_CHECK_RULES insert per row but leave out the totals-check row. CsvRules.load skips a
 * leading title line or a UTF-8 byte-order mark and drops R2, whose Script cell is 是.
 */
package com.pelvotor.east.validate.impl.csv;

import com.pelvotor.east.validate.api.RuleDefinition;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

class CsvRulesTest {

    private static final String HEADER = "检核规则序号,规则类型,检核表名(中文),检核表名(英文),数据项名称,数据项代码,"
            + "报送要求的定义描述,备注,Nullable,Length,Enumeration,InTable,InColumn,Script\n";

    /**
     * Lets printed take either main method as a method reference, since both declare IOException.
     */
    private interface Main {
        void main(String[] args) throws IOException;
    }

    /**
     * Collects what main writes to System.out as UTF-8 lines. The original stream is put back in
     * finally even when main throws.
     */
    private static List<String> printed(Main main, String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, UTF_8));
        try {
            main.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString(UTF_8).lines().toList();
    }

    @Test
    void mainsPrintInsertsWithoutTheTotalsCheck(@TempDir Path dir) throws IOException {
        Path csv = dir.resolve("rules.csv");
        // R2's rule type 总分核对 is the row left out of the output. R1's description contains a quote
        // so that escaping shows.
        Files.writeString(csv, HEADER + "R1,规范性,表,T,字段,F,It's,,是,3,,,,\n" + "R2,总分核对,表,T,字段,G,描述,,,,,,,\n");
        String columns = "INSERT INTO EAST_CBRC_CHECK_RULES (RULE_ID, RULE_TYPE, REPORT_NAME, REPORT_CODE, REPORT_FIELD_NAME, "
                + "REPORT_FIELD, RULE_DESC, RULE_REMARKS, CHECK_NULLABLE, CHECK_LENGTH, CHECK_ENUMERATION, IN_TABLE, IN_COLUMN, "
                + "CHECK_SCRIPT) VALUES ";

        // Nullable 是 prints as '0', blank cells print as NULL, the length prints as a bare number,
        // and It's prints as 'It''s'.
        String insert = columns + "('R1', '规范性', '表', 'T', '字段', 'F', 'It''s', NULL, '0', 3, NULL, NULL, NULL, NULL);";

        assertThat(printed(CsvRules::main, csv.toString())).containsExactly(insert);
        assertThat(printed(EastCsvRules::main, csv.toString())).containsExactly(insert);
    }

    @Test
    void loadSkipsTitleLineAndBomAndDropsScriptYes() throws IOException {
        String rows = HEADER + "R1,,,T,,F,, , ,,a、b,,,\n" + "R2,,,T,,G,,,是,3,,,,是\n";
        // UTF-8 byte-order mark. The loop reads the rows once behind it and once behind a title
        // line, and both reads must give the same single rule.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

        for (byte[] csv : List.of(Bytes.concat(bom, rows.getBytes(UTF_8)), ("标题,,\n" + rows).getBytes(UTF_8))) {
            List<RuleDefinition> rules = CsvRules.load(new ByteArrayInputStream(csv));

            assertThat(rules).singleElement().satisfies(rule -> {
                assertThat(rule.getId()).isEqualTo("R1");
                assertThat(rule.getTable()).isEqualTo("T");
                assertThat(rule.getFieldName()).isEqualTo("F");
                assertThat(rule.getEnumeration()).isEqualTo("a、b");
                // Blank cells read as unset.
                assertThat(rule.getNullable()).isNull();
                assertThat(rule.getLength()).isNull();
                assertThat(rule.getScript()).isNull();
            });
        }
    }
}
