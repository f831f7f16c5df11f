/*
 * Builds per-table validation rules from rule definitions and lists the tables so that, cycles
 * aside, each table comes after the tables its rules look into. refresh builds a validator for
 * each definition and drops any that come back as TrueValidator.INSTANCE. It records table
 * dependencies as edges in a directed graph, then orders the tables with a depth-first walk that
 * visits predecessors first. The result replaces one volatile immutable multimap, which getTables
 * and getRules only read.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.RuleDefinition;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.TrueValidator;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RulesHolder {

    private static final Logger log = LoggerFactory.getLogger(RulesHolder.class);

    /**
     * Finds exists("t", "c", ...) calls in a script; for exists("orders", "id", x) the table group
     * is orders. The comma must come right after the table's closing quote.
     */
    private static final Pattern EXISTS_PATTERN = Pattern.compile(
            "exists\\s*\\(\\s*\"(?<table>.*?)\",\\s*\"(?<column>.*?)\",.*?\\)");

    private final ValidatorFactory validatorFactory;

    /**
     * Replaced whole on each refresh and never changed in place, so readers see either the old
     * rule set or the new one.
     */
    private volatile ListMultimap<String, Rule> rules = ImmutableListMultimap.of();

    public RulesHolder(ValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    public void refresh(List<RuleDefinition> definitions) {
        // Sorts the caller's list in place, so the list must be mutable; the sort fixes the order
        // in which rules and graph nodes are added.
        definitions.sort(Comparator
                .comparing(RuleDefinition::getTable)
                .thenComparing(RuleDefinition::getId));

        ListMultimap<String, Rule> rulesMap = ArrayListMultimap.create();
        // A rule may look into its own table; that self-loop orders nothing.
        MutableGraph<String> tableGraph = GraphBuilder.directed().allowsSelfLoops(true).build();
        definitions.forEach(definition -> {
            String id = definition.getId();
            String table = definition.getTable();
            String fieldName = definition.getFieldName();

            boolean isInTableNull = StringUtils.isEmpty(definition.getInTable());
            boolean isInColumnNull = StringUtils.isEmpty(definition.getInColumn());
            // When only one of inTable and inColumn is set, no edge is added, but the rule is
            // still built and kept below.
            if (isInTableNull != isInColumnNull) {
                log.warn("BROKEN: Rule [{}:{}:{}], inTable & inColumn must NOT be empty", id, table, fieldName);
            } else if (!isInTableNull) {
                // The edge runs from the referenced table to this one, so the referenced table is
                // ordered first.
                tableGraph.putEdge(definition.getInTable(), table);
            }

            if (definition.getScript() != null) {
                Matcher matcher = EXISTS_PATTERN.matcher(definition.getScript());
                while (matcher.find()) {
                    tableGraph.putEdge(matcher.group("table"), table);
                }
            }

            Validator validator = validatorFactory.build(definition);
            if (validator == TrueValidator.INSTANCE) {
                log.warn("IGNORE: Rule [{}:{}:{}], always true", id, table, fieldName);
            } else {
                tableGraph.addNode(table);
                rulesMap.put(table, Rule.of(id, fieldName, validator));
            }
        });

        // Tables that appear only as edge ends, or whose rules were all dropped, map to an empty
        // list here and so get no key in the result.
        rules = traverse(tableGraph)
                .stream()
                .map(table -> Pair.of(table, rulesMap.get(table)))
                .collect(ImmutableListMultimap.flatteningToImmutableListMultimap(
                        Pair::getKey, pair -> pair.getValue().stream()));
    }

    public List<String> getTables() {
        return ImmutableList.copyOf(rules.keySet());
    }

    public List<Rule> getRules(String table) {
        // An unknown table gives an empty list.
        return rules.get(table);
    }

    private static List<String> traverse(Graph<String> graph) {
        Set<String> traversed = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();
        graph.nodes().forEach(node -> traverseInternal(graph, traversed, seen, node));
        return ImmutableList.copyOf(traversed);
    }

    private static void traverseInternal(Graph<String> graph, Set<String> traversed, Set<String> seen, String node) {
        seen.add(node);
        for (String predecessor : graph.predecessors(node)) {
            // Skipping nodes still on the current path breaks cycles, including self-loops: with
            // edges a->b and b->a, starting at a gives the order b, a.
            if (!seen.contains(predecessor) && !traversed.contains(predecessor)) {
                traverseInternal(graph, traversed, seen, predecessor);
            }
        }
        seen.remove(node);
        traversed.add(node);
    }

}
