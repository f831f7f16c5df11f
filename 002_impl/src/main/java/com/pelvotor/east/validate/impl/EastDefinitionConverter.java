/*
 * Generates a SQL seed script, east.sql, from the rule definitions loaded from CSV. Definitions
 * are sorted by id and then grouped by entity. Each entity becomes one rule set whose id is the
 * rule-set prefix plus the entity name. The script is written in three sections, in order: rule
 * sets, then the map from rule sets to rules, then the rules themselves.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.data.qc.api.RuleDefinition;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.pelvotor.east.validate.impl.csv.EastCsvRules;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;

public class EastDefinitionConverter {

    @Contract(pure = true)
    public static void main(String[] args) throws IOException {
        // The file is created in the working directory and overwrites any existing east.sql. It is
        // written as UTF-8 with autoflush, and try-with-resources closes it even if conversion
        // throws.
        try (PrintStream stream = new PrintStream(Files.newOutputStream(Paths.get("east.sql")), true, "UTF-8")) {
            convert(stream);
        }
    }

    private static void convert(PrintStream stream) throws IOException {
        // Insertion order is kept, and a repeated entity rewrites the same key with the same
        // value. This gives exactly one rule-set row per entity, in the order of each entity's
        // lowest rule id.
        Map<String, String> ruleSets = new LinkedHashMap<>();
        // Order is kept across keys and within each key, and duplicates are not merged. A rule id
        // that appears twice therefore yields two map rows with the same DATA_ID.
        Multimap<String, String> ruleMap = LinkedListMultimap.create();
        List<RuleDefinition> rules = new ArrayList<>();

        // Sorting by id makes the output order repeatable from run to run, independent of the CSV
        // load order.
        EastCsvRules.load().stream().sorted(Comparator.comparing(EastRuleDefinition::getId)).forEach(definition -> {
            String ruleSetId = EastValidatorConstants.RULE_SET_ID_PREFIX + definition.getEntity();
            ruleSets.put(ruleSetId, definition.getEntity());
            ruleMap.put(ruleSetId, definition.getId());
            rules.add(new EastRuleDefinitionWrapper(definition));
        });

        stream.println("-------- RULE_SET --------");
        ruleSets.forEach((ruleSetId, entity) -> stream
                .printf("INSERT INTO GP_QC_RULE_SET (DATA_ID, ENTITY, SOURCE) VALUES ('%s', '%s', 'CBRC');%n", ruleSetId, entity)
        );

        stream.println("-------- RULE_MAP --------");
        // DATA_ID joins the rule-set id and the rule id with a hyphen. For example, rule set
        // "<prefix>LOAN" and rule "R01" give "<prefix>LOAN-R01".
        ruleMap.forEach((ruleSetId, ruleId) -> stream
                .printf("INSERT INTO GP_QC_RULE_MAP (DATA_ID, RULE_SET_ID, RULE_ID) VALUES ('%s-%s', '%s', '%s');%n", ruleSetId, ruleId, ruleSetId, ruleId)
        );

        stream.println("-------- RULE --------");
        // Two helpers are used here. escape serves the values the format already wraps in quotes;
        // a null from escape is printed by %s as the text null inside those quotes. The as*
        // helpers add their own quotes or emit an unquoted NULL.
        rules.forEach(definition -> stream
                .printf("INSERT INTO GP_QC_RULE (DATA_ID, RULE_MESSAGE, RULE_SOURCE, "
                        + "FIELD, FIELD_NAME, NULLABLE, MIN_LENGTH, MAX_LENGTH, ENUMERATION, IN_ENTITY, IN_FIELD, SCRIPT) "
                        + "VALUES ('%s', '%s', 'CBRC', "
                        + "'%s', '%s', %s, %s, %s, %s, %s, %s, %s);%n",
                escape(definition.getRuleId()), escape(definition.getRuleMessage()),
                escape(definition.getField()), escape(definition.getFieldName()), asBoolean(definition.isNullable()),
                asInteger(definition.getMinLength()), asInteger(definition.getMaxLength()),
                asString(definition.getEnumeration()),
                asString(definition.getInEntity()), asString(definition.getInField()),
                asString(definition.getScript())
        ));
    }

    @Contract(pure = true)
    private static String asBoolean(@Nullable Boolean value) {
        // Maps null to NULL, true to 'Y' and false to 'N'. The wrapper's isNullable returns a
        // primitive, so NULL never occurs for that column here.
        return value == null ? "NULL" : value ? "'Y'" : "'N'";
    }

    @Contract(pure = true)
    private static String asInteger(@Nullable Integer value) {
        // Emitted unquoted so the column gets a numeric literal, for example 8 rather than '8'.
        return value == null ? "NULL" : value.toString();
    }

    @Contract(pure = true)
    private static String asString(@Nullable String value) {
        // Quotes the value and doubles embedded quotes, so O'Neil becomes 'O''Neil'.
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Doubles single quotes so the value can be placed inside an already quoted SQL literal.
     */
    @Contract(pure = true)
    private static String escape(@Nullable String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
