/*
 * Reads validation rule definitions from a CSV source: the bundled rules.csv resource, a given
 * stream or a reader. Each data row is exposed as a RuleDefinition backed by its parsed record.
 * Bytes are decoded by BOM detection with a UTF-8 fallback. A leading title line is skipped unless
 * the text begins with the header magic, and the rest is parsed as Excel CSV with the first record
 * as the header. load drops rows whose Script cell is 是; main instead prints one INSERT statement
 * per row, reading from a path argument or the bundled resource.
 */
package com.pelvotor.east.validate.impl.csv;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.RuleDefinition;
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
 * 加载CSV
 *
 */
public abstract class CsvRules {

    /**
     * The first characters of the input, including the trailing comma, are compared with these to
     * decide whether the header row comes first.
     */
    public static final char[] HEAD_MAGIC = "检核规则序号,".toCharArray();

    /**
     * 从 csv 中加载规则
     *
     * @return 规则定义实体
     * @throws IOException 读取时出错
     */
    public static List<RuleDefinition> load() throws IOException{
        // The resource is resolved relative to this class's package, and the stream is closed only
        // after collect has read every record.
        try (InputStream inputStream = CsvRules.class.getResourceAsStream("rules.csv")) {
            return load(inputStream);
        }
    }

    /**
     * 从 csv 中加载规则
     *
     * @param inputStream   csv文件
     * @return 规则定义实体
     * @throws IOException 读取时出错
     */
    public static List<RuleDefinition> load(InputStream inputStream) throws IOException {
        return load(toReader(inputStream));
    }

    /**
     * 加载规则
     *
     * @param reader 以读块形式加载规则
     * @return 规则
     * @throws IOException 读取时出错
     */
    public static List<RuleDefinition> load(Reader reader) throws IOException {
        // The stream is lazy, so collect drives all reading. Rows whose trimmed Script cell is
        // exactly 是 are dropped, while a blank Script reads as null and is kept.
        return stream(reader)
                .map(CsvRuleDefinition::new)
                .filter((definition) -> ! "是".equals(definition.getScript()))
                .collect(Collectors.toList());
    }

    /**
     * 获取 csv 文件中的规则
     *
     * @param reader    字符输入流
     * @return 流
     * @throws IOException  读取时出错
     */
    private static Stream<CSVRecord> stream(Reader reader) throws IOException {
        // This must run before the parser is created so that the parser's first record is the
        // header row.
        reader = skipFirstLine(reader);     // 去掉可能存在的标题行
        // Using the first record as the header lets CsvRuleDefinition look up cells by column
        // name, such as "Nullable".
        CSVParser parser = CSVFormat.EXCEL.withFirstRecordAsHeader().parse(reader);
        // Records are parsed from the reader only as the returned stream is consumed.
        return Streams.stream(parser);
    }

    /**
     * 第一行不是表头时，跳过第一行
     *
     * @param reader    流
     * @return 定位到表头的流
     * @throws IOException 读取失败
     */
    private static BufferedReader skipFirstLine(Reader reader) throws IOException {
        BufferedReader bufferedReader;
        // An existing BufferedReader is reused so that characters already buffered in it are not
        // lost.
        if (reader instanceof BufferedReader) {
            bufferedReader = (BufferedReader) reader;
        } else {
            bufferedReader = new BufferedReader(reader);
        }

        // 预读开头，判断是否是以 '检核规则序号' 开头的表头
        bufferedReader.mark(HEAD_MAGIC.length);
        // The mark limit equals this buffer's length, so reset stays valid after reading exactly
        // that many characters.
        char[] buffer = new char[HEAD_MAGIC.length];
        // A short read, or -1 at end of input, leaves len below the magic length and falls into
        // the skip branch.
        int len = bufferedReader.read(buffer);

        // 回退
        bufferedReader.reset();

        // A first line that starts with the magic is kept as the header; any other first line,
        // such as a title, is consumed by readLine.
        if (len < HEAD_MAGIC.length || ! Arrays.equals(buffer, HEAD_MAGIC)) {
            // 第一行不是表头（例如标题行），跳过第一行
            bufferedReader.readLine();
        }
        // The reader is now positioned at the header row.
        return bufferedReader;
    }

    /**
     * 从字节流中构建字符输入流
     *
     * @param inputStream   字节流
     * @return 字符输入流
     * @throws IOException 读取 BOM 标记失败
     */
    @Contract("_ -> new")
    private static Reader toReader(InputStream inputStream) throws IOException {
        BOMInputStream bomInputStream;
        // An input that is already a BOMInputStream is not wrapped again, so a BOM it has already
        // detected is not looked for twice.
        if (inputStream instanceof BOMInputStream) {
            bomInputStream = (BOMInputStream) inputStream;
        } else {
            bomInputStream = new BOMInputStream(inputStream);
        }

        // The default BOMInputStream detects and strips a UTF-8 BOM; when no BOM is found, the
        // name is null and UTF-8 is assumed.
        String charsetName = bomInputStream.getBOMCharsetName();
        Charset charset;
        if (charsetName == null) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName(charsetName);
        }
        return new InputStreamReader(bomInputStream, charset);
    }

    /**
     * Prints INSERT statements for the rules table to standard output, reading the CSV path given
     * as the first argument or the bundled rules.csv when none is given; rows whose second column
     * is 总分核对 are skipped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            try (InputStream inputStream = Files.newInputStream(Paths.get(args[0]))) {
                printInsert(inputStream);
            }
        } else {
            try (InputStream inputStream = CsvRules.class.getResourceAsStream("rules.csv")) {
                printInsert(inputStream);
            }
        }
    }

    /**
     * 打印SQL
     *
     * @param inputStream csv文件
     * @throws IOException 读取时出错
     */
    private static void printInsert(InputStream inputStream) throws IOException {
        // 输出 SQL 语句
        stream(toReader(inputStream))
                // 去掉汇总数据规则
                .filter((e) -> ! e.get(1).equals("总分核对"))
                .forEach((e) -> System.out.printf(
                        "INSERT INTO EAST_CBRC_CHECK_RULES " +
                        "(" +
                        "RULE_ID, " +
                        "RULE_TYPE, " +
                        "REPORT_NAME, " +
                        "REPORT_CODE, " +
                        "REPORT_FIELD_NAME, " +
                        "REPORT_FIELD, " +
                        "RULE_DESC, " +
                        "RULE_REMARKS, " +
                        "CHECK_NULLABLE, " +
                        "CHECK_LENGTH, " +
                        "CHECK_ENUMERATION, " +
                        "IN_TABLE, " +
                        "IN_COLUMN, " +
                        "CHECK_SCRIPT" +
                        ") VALUES " +
                        "(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s);%n",
                        asString(e.get(0)),
                        asString(e.get(1)),
                        asString(e.get(2)),
                        asString(e.get(3)),
                        asString(e.get(4)),
                        asString(e.get(5)),
                        asString(e.get(6)),
                        asString(e.get(7)),
                        asBoolean(e.get(8)),
                        asNumber(e.get(9)),
                        asString(e.get(10)),
                        asString(e.get(11)),
                        asString(e.get(12)),
                        asString(e.get(13))
                ));
    }

    /**
     * An empty or missing cell becomes SQL NULL. Any other value is wrapped in single quotes, its
     * own quotes doubled.
     */
    @Contract(pure = true)
    private static String asString(@Nullable String string) {
        return StringUtils.isEmpty(string) ? "NULL" : "'" + string.replace("'", "''") + "'";
    }

    /**
     * Used for the Nullable column: an empty cell gives NULL, 是 gives '0', and any other non-empty
     * value gives '1'.
     */
    private static String asBoolean(@Nullable String string) {
        return StringUtils.isEmpty(string) ? "NULL" :
                string.equals("是") ? "'0'" : "'1'";
    }

    /**
     * The cell text is emitted unquoted; non-numeric text throws NumberFormatException, as in
     * getLength.
     */
    @Contract(pure = true)
    private static String asNumber(@Nullable String string) {
        // The text is trimmed first, so " 12" becomes 12.
        return StringUtils.isEmpty(string) ? "NULL" : Integer.valueOf(string.trim()).toString();
    }

    /**
     * 从 CSVRecord 中返回预定的列
     */
    static class CsvRuleDefinition implements RuleDefinition {

        /**
         * Each getter reads and trims its cell again on every call; nothing is cached.
         */
        private final CSVRecord record;

        @Contract(pure = true)
        CsvRuleDefinition(CSVRecord record) {
            this.record = record;
        }

        @Nullable
        private String get(String key) {
            // Blank cells become null, and record.get throws IllegalArgumentException if the
            // header has no column with this name.
            return org.apache.commons.lang3.StringUtils.trimToNull(record.get(key));
        }

        @Override
        public String getId() {
            // The id, table and field name are required, so a blank cell in any of them throws
            // NullPointerException here.
            return Objects.requireNonNull(get("检核规则序号"));
        }

        @Override
        public String getTable() {
            return Objects.requireNonNull(get("检核表名(英文)"));
        }

        @Override
        public String getFieldName() {
            return Objects.requireNonNull(get("数据项代码"));
        }

        @Override
        public Boolean getNullable() {
            String nullable = get("Nullable");
            // 是 gives true, any other non-blank text gives false, and a blank cell gives null,
            // which ValidatorFactory treats as adding neither the non-null check nor the nullable
            // wrapper.
            return nullable == null ? null : nullable.equals("是");
        }

        @Override
        public Integer getLength() {
            String length = get("Length");
            // The trimmed text must be a decimal integer, otherwise NumberFormatException is
            // thrown when the length is read.
            return length == null ? null : Integer.valueOf(length);
        }

        @Override
        public String getEnumeration() {
            return get("Enumeration");
        }

        @Override
        public String getRegex() {
            // csv 文件不支持写正则表达式
            return null;
        }

        @Override
        public String getInTable() {
            return get("InTable");
        }

        @Override
        public String getInColumn() {
            return get("InColumn");
        }

        @Override
        public String getScript() {
            return get("Script");
        }

        @Override
        public String toString() {
            // omitNullValues leaves out optional fields that are not set, but a row with a blank
            // id, table or field name makes toString throw.
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("id", getId())
                    .add("table", getTable())
                    .add("fieldName", getFieldName())
                    .add("nullable", getNullable())
                    .add("length", getLength())
                    .add("enumeration", getEnumeration())
                    .add("regex", getRegex())
                    .add("inTable", getInTable())
                    .add("inColumn", getInColumn())
                    .add("script", getScript())
                    .toString();
        }
    }
}
