/*
 * Reads rule definitions from a CSV stream and wraps each data row as an EastRuleDefinition that
 * reads its values from that row. Input passes through toReader, which picks the charset from a
 * byte-order mark and falls back to UTF-8. It then passes through skipFirstLine, which drops an
 * optional title line, and finally an Excel-format parser that treats the next line as the column
 * header. load keeps every row except those whose Script column is "是". main instead prints one
 * SQL INSERT into EAST_CBRC_CHECK_RULES per row, from the file named by the first argument or from
 * the bundled rules.csv.
 */
package com.pelvotor.east.validate.impl.csv;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.Contract;
import org.springframework.util.StringUtils;

/**
 * 加载数据项检核定义`CSV`
 */
public abstract class EastCsvRules {

    /**
     * Holds the first header column name plus its comma, seven characters in all. skipFirstLine
     * uses it to tell whether the input already begins with the header row.
     */
    public static final char[] HEAD_MAGIC = "检核规则序号,".toCharArray();

    public static List<EastRuleDefinition> load() throws IOException {
        // The resource name resolves relative to this class's package.
        try (InputStream inputStream = EastCsvRules.class.getResourceAsStream("rules.csv")) {
            return load(inputStream);
        }
    }

    public static List<EastRuleDefinition> load(InputStream inputStream) throws IOException {
        return load(toReader(inputStream));
    }

    public static List<EastRuleDefinition> load(Reader reader) throws IOException {
        // The parser is lazy, so collecting the list here reads every record while the caller's
        // stream is still open. A blank Script becomes null and the row is kept. Definitions read
        // their record only when a getter runs, so a blank required column throws only at that
        // point.
        return stream(reader)
                .map(CsvRuleDefinition::new)
                .filter(d -> !("是".equals(d.getScript())))
                .collect(Collectors.toList());
    }

    private static Stream<CSVRecord> stream(Reader reader) throws IOException {
        reader = skipFirstLine(reader);
        // With the first remaining line used as the header, CsvRuleDefinition can look up values
        // by column name rather than by position.
        final CSVParser parser = CSVFormat.EXCEL.withFirstRecordAsHeader().parse(reader);
        return Streams.stream(parser);
    }

    // Skips a leading title line unless the input already starts with the header row.
    private static BufferedReader skipFirstLine(Reader reader) throws IOException {
        final BufferedReader bufferedReader;
        if (reader instanceof BufferedReader) {
            bufferedReader = (BufferedReader) reader;
        } else {
            bufferedReader = new BufferedReader(reader);
        }
        // The read limit equals the number of characters peeked, so reset returns to the start and
        // the peek consumes nothing.
        bufferedReader.mark(HEAD_MAGIC.length);
        final char[] buffer = new char[HEAD_MAGIC.length];
        // read may return fewer characters than requested, or -1 at end of input. Any short read
        // counts as "not the header", and that line is skipped. A title line such as "Rules" fails
        // the match and is dropped, while a line starting with HEAD_MAGIC is kept for the parser.
        int len = bufferedReader.read(buffer);
        bufferedReader.reset();
        if (len < HEAD_MAGIC.length || !Arrays.equals(buffer, HEAD_MAGIC)) {
            bufferedReader.readLine();
        }
        return bufferedReader;
    }

    @Contract("_ -> new")
    private static Reader toReader(InputStream inputStream) throws IOException {
        final BOMInputStream bomInputStream;
        // A BOMInputStream passed in keeps its own BOM settings. Otherwise the one-argument
        // constructor detects only the UTF-8 mark and leaves it out of the data.
        if (inputStream instanceof BOMInputStream) {
            bomInputStream = (BOMInputStream) inputStream;
        } else {
            bomInputStream = new BOMInputStream(inputStream);
        }
        // No detected mark gives a null name, and the text is then decoded as UTF-8.
        final String charsetName = bomInputStream.getBOMCharsetName();
        final Charset charset;
        if (charsetName == null) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName(charsetName);
        }
        return new InputStreamReader(bomInputStream, charset);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            try (InputStream inputStream = Files.newInputStream(Paths.get(args[0]))) {
                printInsert(inputStream);
            }
        } else {
            try (InputStream inputStream = EastCsvRules.class.getResourceAsStream("rules.csv")) {
                printInsert(inputStream);
            }
        }
    }

    private static void printInsert(InputStream inputStream) throws IOException {
        // Rows whose second column is "总分核对" are skipped. Columns are read by position 0 to 13, so
        // a row with fewer than 14 values makes get(int) throw.
        stream(toReader(inputStream)).filter(r -> !r.get(1).equals("总分核对"))
                .forEach(r -> {
                    // Columns 8 and 9 become CHECK_NULLABLE and CHECK_LENGTH through asBoolean and
                    // asNumber. Every other column is quoted as text.
                    System.out.printf("INSERT INTO EAST_CBRC_CHECK_RULES " +
                                    "(RULE_ID, RULE_TYPE, REPORT_NAME, REPORT_CODE, REPORT_FIELD_NAME, REPORT_FIELD, RULE_DESC, RULE_REMARKS, CHECK_NULLABLE, CHECK_LENGTH, CHECK_ENUMERATION, IN_TABLE, IN_COLUMN, CHECK_SCRIPT) VALUES (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s);%n",
                            asString(r.get(0)),
                            asString(r.get(1)),
                            asString(r.get(2)),
                            asString(r.get(3)),
                            asString(r.get(4)),
                            asString(r.get(5)),
                            asString(r.get(6)),
                            asString(r.get(7)),
                            asBoolean(r.get(8)),
                            asNumber(r.get(9)),
                            asString(r.get(10)),
                            asString(r.get(11)),
                            asString(r.get(12)),
                            asString(r.get(13))
                    );
                });
    }

    @Contract(pure = true)
    private static String asString(@Nullable String string) {
        // An empty value gives NULL, and single quotes are doubled, so O'Brien becomes 'O''Brien'.
        // Whitespace is not trimmed, so " " becomes ' '.
        return StringUtils.isEmpty(string) ? "NULL" : "'" + string.replace("'", "''") + "'";
    }

    private static String asBoolean(@Nullable String string) {
        // "是" maps to '0' and any other non-empty value maps to '1'.
        return StringUtils.isEmpty(string) ? "NULL" : (string.equals("是") ? "'0'" : "'1'");
    }

    @Contract(pure = true)
    private static String asNumber(@Nullable String string) {
        // The value is trimmed before parsing, so " 20 " gives 20. A non-numeric value throws
        // NumberFormatException and ends the whole print run.
        return StringUtils.isEmpty(string) ? "NULL" : Integer.valueOf(string.trim()).toString();
    }

    /**
     * Holds one parsed record and reads columns by header name on each call, without caching.
     */
    static class CsvRuleDefinition implements EastRuleDefinition {

        private final CSVRecord record;

        @Contract(pure = true)
        CsvRuleDefinition(CSVRecord record) {
            this.record = record;
        }

        @Nullable
        private String get(String key) {
            // Surrounding whitespace is stripped and blank values become null, so "  " reads as
            // absent. A column name missing from the header makes record.get throw
            // IllegalArgumentException.
            return org.apache.commons.lang3.StringUtils.stripToNull(record.get(key));
        }

        @Override
        public String getId() {
            // Id, entity, field, field name and message are required, and each throws
            // NullPointerException when its cell is blank.
            return Objects.requireNonNull(get("检核规则序号"));
        }

        @Override
        public String getEntity() {
            return Objects.requireNonNull(get("检核表名(英文)"));
        }

        @Override
        public String getField() {
            return Objects.requireNonNull(get("数据项代码"));
        }

        @Override
        public String getFieldName() {
            return Objects.requireNonNull(get("数据项名称"));
        }

        @Override
        public String getMessage() {
            return Objects.requireNonNull(get("报送要求的定义描述"));
        }

        @Override
        public Boolean getNullable() {
            final String nullable = get("Nullable");
            // "是" gives true, any other non-blank text gives false, and a blank cell gives null.
            return nullable == null ? null : nullable.equals("是");
        }

        @Override
        public Integer getLength() {
            final String length = get("Length");
            // The value is already stripped by get. Non-numeric text throws NumberFormatException.
            return length == null ? null : Integer.valueOf(length);
        }

        @Override
        public String getEnumeration() {
            return get("Enumeration");
        }

        @Override
        public String getRegex() {
            // There is no regex column, so this is always null.
            return null;
        }

        @Override
        public String getInEntity() {
            return get("InTable");
        }

        @Override
        public String getInField() {
            return get("InColumn");
        }

        @Override
        public String getScript() {
            return get("Script");
        }

        @Override
        public String toString() {
            // omitNullValues drops only the optional fields. A row with a blank required column
            // still makes toString throw through its getter.
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("id", getId())
                    .add("entity", getEntity())
                    .add("field", getField())
                    .add("nullable", getNullable())
                    .add("length", getLength())
                    .add("enumeration", getEnumeration())
                    .add("regex", getRegex())
                    .add("inEntity", getInEntity())
                    .add("inField", getInField())
                    .add("script", getScript())
                    .toString();
        }

    }
}
