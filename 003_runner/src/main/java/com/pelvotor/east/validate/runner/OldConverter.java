/*
 * Turns every row of the GP_BM_CHECK_CONFIG table into quality-check rules and writes them as
 * INSERT statements for GP_QC_RULE_SET, GP_QC_RULE and GP_QC_RULE_MAP into a file named old.sql.
 * The public convert reads the rows, and the private convert maps each row to one or two rule
 * maps. Those maps feed three passes, each of which renders maps through toSql. Rule ids come from
 * idMap, a counter shared across calls that depends on the query's ORDER BY to number repeated
 * group and column pairs. Keys that start with an underscore travel with a rule but are never
 * written as columns.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.impl.EastValidatorConstants;
import com.pelvotor.east.validate.impl.consumer.BatchInsertConsumer;
import com.google.common.base.CaseFormat;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class OldConverter {

    private static final Logger log = LoggerFactory.getLogger(OldConverter.class);
    /**
     * Captures the name inside a colon followed by a double-quoted word, matching lazily, so
     * :"custNo" captures custNo.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile(":\"(.*?)\"");

    private final JdbcTemplate jdbcTemplate;

    public OldConverter(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void convert() throws IOException {
        String sql = "SELECT * FROM GP_BM_CHECK_CONFIG ORDER BY CK_GROUP, CK_COLUMN, DATA_ID";
        // Null-valued columns are dropped first because ImmutableMap rejects null values. Absent
        // keys then read as null through map.get. flatMap lets one row yield two rules.
        List<Map<String, Object>> rules = jdbcTemplate.queryForList(sql)
            .stream()
            // Remove null values
            .map(map -> map.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue)))
            .peek(map -> log.debug("{}", map))
            .flatMap(this::convert)
            .collect(Collectors.toList());

        // Header lines begin with "--", so they stay SQL line comments in the output, and the
        // three sections keep their order.
        List<String> inserts = new ArrayList<>();
        inserts.add("-------- GP_QC_RULE_SET --------");
        // Distinct groups keep their first-seen order, and each becomes one rule set whose DATA_ID
        // is "UI-" plus the group.
        rules.stream()
            .map(map -> (String) map.get("_GROUP"))
            .distinct()
            .map(group -> Collections.singletonMap("DATA_ID", id(group)))
            .map(map -> toSql("GP_QC_RULE_SET", map))
            .collect(Collectors.toCollection(() -> inserts));

        inserts.add("-------- GP_QC_RULE --------");
        rules.stream()
            .map(map -> toSql("GP_QC_RULE", map))
            .collect(Collectors.toCollection(() -> inserts));

        inserts.add("-------- GP_QC_RULE_MAP --------");
        // Each rule links to its group's rule set through the same id(group) value, and each link
        // gets a fresh DATA_ID from BatchInsertConsumer.uuid.
        rules.stream()
            .map(map -> ImmutableMap.of(
                "DATA_ID", BatchInsertConsumer.uuid(),
                "RULE_SET_ID", id((String) map.get("_GROUP")),
                "RULE_ID", map.get("DATA_ID")
            ))
            .map(map -> toSql("GP_QC_RULE_MAP", map))
            .collect(Collectors.toCollection(() -> inserts));

        // Files.newOutputStream creates or truncates old.sql in the working directory, and the
        // stream writes UTF-8 with autoflush.
        try (PrintStream stream = new PrintStream(Files.newOutputStream(Paths.get("old.sql")), true, "UTF-8")) {
            inserts.forEach(stream::println);
        }
        // The total counts the three header lines too, so 2 groups and 3 rules give 3 + 2 + 3 + 3
        // = 11.
        log.info("Total: {}", inserts.size());
    }

    private Stream<Map<String, Object>> convert(Map<String, Object> map) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        String group = (String) map.get("CK_GROUP");
        // The column name goes from lowerCamel to UPPER_UNDERSCORE, so custName becomes CUST_NAME.
        String field = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, (String) map.get("CK_COLUMN"));
        builder.put("_GROUP", group);
        // Each id call advances idMap, so when a row splits into two rules, the second id call
        // gives that rule a distinct suffixed id.
        builder.put("DATA_ID", id(group, field));
        builder.put("RULE_SOURCE", "GP_BM_CHECK_CONFIG");
        builder.put("FIELD", field);
        // A blank comment falls back to CK_NULL_MESSAGE, and FIELD_NAME is left out only when both
        // are missing.
        String fieldName = StringUtils.stripToNull((String) map.get("CK_COLUMN_COMMENT"));
        if (fieldName == null) {
            fieldName = (String) map.get("CK_NULL_MESSAGE");
        }
        if (fieldName != null) {
            builder.put("FIELD_NAME", fieldName);
        }

        // Only "2" marks the field as required. Blank and all other codes give Y, and codes 3 and
        // 4 also drive the SQL handling below.
        String nullType = StringUtils.stripToEmpty((String) map.get("CK_NULL_TYPE"));
        if (nullType.equals("2")) {
            builder.put("NULLABLE", "N");
        } else {
            builder.put("NULLABLE", "Y");
        }

        String dataType = StringUtils.stripToEmpty((String) map.get("CK_DATATYPE"));
        // Values split on ':' and are trimmed, so "10:2" gives ["10", "2"], while an empty string
        // gives [""] of size 1. That is why the length checks below need exactly 2 parts, and an
        // empty border adds no MIN_VALUE.
        Splitter splitter = Splitter.on(':').trimResults();
        List<String> lengthString = splitter.splitToList(StringUtils.stripToEmpty((String) map.get("CK_LENGTH")));
        String border = StringUtils.stripToEmpty((String) map.get("CK_BORDER"));
        List<String> borderString = splitter.splitToList(border);
        // A blank CK_DATATYPE, like any code outside 1 to 9, adds no type information.
        switch (dataType) {
            case "1":
                // 1 = Decimal
                builder.put("TYPE_ID", "NUMBER");
                BigDecimal maxValue = null;
                // CK_LENGTH "10:2" gives scale 2 and precision 12. maxValue becomes 1 followed by
                // 10 zeros, which is one past the largest 10-digit integer part. Non-numeric parts
                // throw NumberFormatException, which nothing in this method catches.
                if (lengthString.size() == 2) {
                    int scale = Integer.parseInt(lengthString.get(1));
                    int precision = scale + Integer.parseInt(lengthString.get(0));
                    builder.put("MAX_PRECISION", precision);
                    builder.put("MIN_SCALE", 0);
                    builder.put("MAX_SCALE", scale);
                    maxValue = new BigDecimal("1" + StringUtils.repeat('0', precision - scale));
                }
                // A border such as "0:500" sets MIN_VALUE 0, and MAX_VALUE becomes the smaller of
                // 500 and the length-derived limit.
                if (borderString.size() > 0) {
                    String min = borderString.get(0);
                    if (!min.isEmpty()) {
                        builder.put("MIN_VALUE", new BigDecimal(min));
                    }
                    if (borderString.size() > 1) {
                        String max = borderString.get(1);
                        if (!max.isEmpty()) {
                            BigDecimal maxValue2 = new BigDecimal(max);
                            if (maxValue == null || maxValue.compareTo(maxValue2) > 0) {
                                maxValue = maxValue2;
                            }
                        }
                    }
                }
                if (maxValue != null) {
                    builder.put("MAX_VALUE", maxValue);
                }
                break;
            case "2":
                // 2 = English
                builder.put("TYPE_ID", "ALPHA");
                // CK_LENGTH here holds "min:max" character lengths, and the same layout is read
                // for codes 3 to 6.
                if (lengthString.size() == 2) {
                    builder.put("MIN_LENGTH", Integer.valueOf(lengthString.get(0)));
                    builder.put("MAX_LENGTH", Integer.valueOf(lengthString.get(1)));
                }
                break;
            case "3":
                // 3 = Number + English
                builder.put("TYPE_ID", "ALPHA_NUMBER");
                if (lengthString.size() == 2) {
                    builder.put("MIN_LENGTH", Integer.valueOf(lengthString.get(0)));
                    builder.put("MAX_LENGTH", Integer.valueOf(lengthString.get(1)));
                }
                break;
            case "4":
                // 4 = Non-special
                builder.put("TYPE_ID", "NON_SPECIAL");
                if (lengthString.size() == 2) {
                    builder.put("MIN_LENGTH", Integer.valueOf(lengthString.get(0)));
                    builder.put("MAX_LENGTH", Integer.valueOf(lengthString.get(1)));
                }
                break;
            case "5":
                // 5 = ASCII
                builder.put("TYPE_ID", "ASCII");
                if (lengthString.size() == 2) {
                    builder.put("MIN_LENGTH", Integer.valueOf(lengthString.get(0)));
                    builder.put("MAX_LENGTH", Integer.valueOf(lengthString.get(1)));
                }
                break;
            case "6":
                // 6 = Length only, no type
                if (lengthString.size() == 2) {
                    builder.put("MIN_LENGTH", Integer.valueOf(lengthString.get(0)));
                    builder.put("MAX_LENGTH", Integer.valueOf(lengthString.get(1)));
                }
                break;
            case "7":
                // 7 = Date
                builder.put("TYPE_ID", "DATE");
                break;
            case "8":
                // 8 = Time
                builder.put("TYPE_ID", "TIME");
                break;
            case "9":
                // 9 = Enumeration
                if (!border.isEmpty()) {
                    builder.put("ENUMERATION", border);
                }
                break;
        }

        String pattern = StringUtils.stripToNull((String) map.get("CK_REG_EXPRESS"));
        if (pattern != null) {
            builder.put("PATTERN", pattern);
        }

        // A null CK_NULL_FUN or an unparsable one makes the conversion throw, and the catch turns
        // that into the TO_BE_CONFIRMED marker rather than stopping the run.
        String nullFun = (String) map.get("CK_NULL_FUN");
        if (nullType.equals("3")) {
            builder.put("RULE_DESC", "TO_BE_CONFIRMED");
        } else if (nullType.equals("4")) {
            try {
                builder.put("SQL", convertNullFun(nullFun));
            } catch (Exception e) {
                log.warn("Convert null fun error", e);
                builder.put("RULE_DESC", "TO_BE_CONFIRMED");
            }
        }

        String validityType = StringUtils.stripToEmpty((String) map.get("CK_VALIDITY_TYPE"));
        String validityFun = (String) map.get("CK_VALIDITY_FUN");
        // Validity type 2 names a dictionary field. Type 3 fills SQL here only when null type 4
        // has not already claimed that key.
        if (validityType.equals("2")) {
            builder.put("IN_ENTITY", "GP_BM_DATA_DIC");
            builder.put("IN_FIELD", validityFun);
        } else if (!nullType.equals("4") && validityType.equals("3")) {
            try {
                builder.put("SQL", convertValidityFun(validityFun));
            } catch (Exception e) {
                log.warn("Convert validity fun error", e);
                builder.put("RULE_DESC", "TO_BE_CONFIRMED");
            }
        }

        // RSV1 keeps the source row's DATA_ID so each rule traces back to its config row.
        builder.put("RSV1", map.get("DATA_ID"));
        String ruleNo = (String) map.get("CHECK_RULE_NO");
        if (ruleNo != null) {
            builder.put("RSV2", ruleNo);
        }

        // Null type 3 and a failed validity conversion both set RULE_DESC to the same value.
        Map<String, Object> target = builder.buildKeepingLast();

        // target is built with buildKeepingLast because plain build() throws on a duplicate key.
        // When null type 4 and validity type 3 both apply, the validity SQL becomes a second rule
        // with the same identity fields, a copied NULLABLE and no type limits, pattern or RSV2.
        if (nullType.equals("4") && validityType.equals("3")) {
            builder = ImmutableMap.builder();
            builder.put("_GROUP", group);
            builder.put("DATA_ID", id(group, field));
            builder.put("RULE_SOURCE", "GP_BM_CHECK_CONFIG");
            builder.put("FIELD", field);
            if (fieldName != null) {
                builder.put("FIELD_NAME", fieldName);
            }
            builder.put("NULLABLE", target.get("NULLABLE"));
            try {
                builder.put("SQL", convertValidityFun(validityFun));
            } catch (Exception e) {
                log.warn("Convert validity fun error", e);
                builder.put("RULE_DESC", "TO_BE_CONFIRMED");
            }
            builder.put("RSV1", map.get("DATA_ID"));
            return Stream.of(target, builder.build());
        }
        return Stream.of(target);
    }

    /**
     * Gives the rule-set id for a group, and the GP_QC_RULE_MAP rows use it to link back to that
     * set.
     */
    @Contract(pure = true)
    private String id(String group) {
        return "UI-" + group;
    }

    /**
     * Counts how often each group and converted-field pair has been issued. It lives as long as
     * the bean, so a second convert call continues the numbering.
     */
    private final Map<Pair<String, String>, Integer> idMap = new HashMap<>();

    /**
     * Repeats get numbered suffixes: group A and field X seen three times give BANK-BASIC-A-X,
     * BANK-BASIC-A-X-2 and BANK-BASIC-A-X-3, and the ORDER BY makes the order follow DATA_ID.
     */
    private String id(String group, String column) {
        String id = "BANK-BASIC-" + group + "-" + column;
        Pair<String, String> key = Pair.of(group, column);
        int no = idMap.getOrDefault(key, 1);
        if (no > 1) {
            id = id + "-" + no;
        }
        idMap.put(key, no + 1);
        return id;
    }

    /**
     * Column and value lists filter and walk the same map in the same order, which keeps them
     * aligned. Numbers go out bare, and other values are quoted with embedded quotes doubled, so
     * O'Neil becomes 'O''Neil'.
     */
    private static String toSql(String table, Map<String, ?> map) {
        StringBuilder builder = new StringBuilder()
            .append("INSERT INTO ").append(table).append(" (");
        String keys = map.keySet().stream()
            .filter(key -> !key.startsWith("_"))
            .collect(Collectors.joining(", "));
        builder.append(keys).append(") VALUES (");
        String values = map.entrySet().stream()
            .filter(entry -> !entry.getKey().startsWith("_"))
            .map(entry -> {
                Object value = entry.getValue();
                String string = value.toString();
                if (value instanceof Number) {
                    return string;
                }
                return '\'' + string.replace("'", "''") + '\'';
            }).collect(Collectors.joining(", "));
        builder.append(values).append(");");
        return builder.toString();
    }

    /**
     * The null check text becomes the WHERE condition of a one-row query, with its variables
     * rewritten.
     */
    private static String convertNullFun(String sql) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT 1 FROM DUAL WHERE ");
        convertSql(builder, sql, 0);
        return builder.toString();
    }

    /**
     * Only "SELECT " (in any case) followed by spaces and COUNT(1) or COUNT(*) is accepted, and
     * the count becomes 1. For example, select count(*) from T where C = :"custNo" becomes select
     * 1 from T where C = :CUST_NO. Text too short for these fixed offsets throws
     * StringIndexOutOfBoundsException.
     */
    private static String convertValidityFun(String sql) {
        StringBuilder builder = new StringBuilder();
        String select = sql.substring(0, 7);
        if (!select.equalsIgnoreCase("SELECT ")) {
            throw new IllegalArgumentException("Cannot handle sql '" + sql + "'");
        }
        builder.append(select);
        int index = 7;
        while (sql.charAt(index) == ' ') index++;
        String count = sql.substring(index, index + 8);
        if (count.equalsIgnoreCase("COUNT(1)") || count.equalsIgnoreCase("COUNT(*)")) {
            builder.append("1");
        } else {
            throw new IllegalArgumentException("Cannot handle sql '" + sql + "'");
        }
        convertSql(builder, sql, index + 8);
        return builder.toString();
    }

    /**
     * Copies sql from index onward and rewrites each :"name" placeholder as a bare :NAME. The
     * variable v_corpid maps to EastValidatorConstants.CONTEXT_CORP_ID, and any other v_ name
     * throws.
     */
    private static void convertSql(StringBuilder builder, String sql, int index) {
        Matcher matcher = VARIABLE_PATTERN.matcher(sql);
        int start = index;
        while (matcher.find()) {
            // The copied slice ends just past the colon, which keeps the colon and drops the
            // opening quote.
            builder.append(sql, start, matcher.start() + 1);
            start = matcher.end();
            String variable = matcher.group(1);
            if (variable.startsWith("v_")) {
                if (variable.equals("v_corpid")) {
                    variable = EastValidatorConstants.CONTEXT_CORP_ID;
                } else {
                    throw new IllegalArgumentException("Unknown variable '" + variable + "'");
                }
            } else {
                variable = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, variable);
            }
            builder.append(variable);
        }
        // The text after the last placeholder, or all of it when none matched, is appended
        // unchanged.
        builder.append(sql, start, sql.length());
    }
}
