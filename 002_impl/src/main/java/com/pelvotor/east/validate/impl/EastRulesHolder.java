/*
 * Builds per-entity rule sets from EAST definitions and publishes them as an immutable map that
 * snapshot exposes. refresh turns each definition into a Rule through the validator factory. While
 * doing so it records entity dependencies in a directed graph: inEntity to entity, and each
 * exists("E", ...) entity in a script to the rule's entity. It then orders entities so that each
 * appears after the entities it depends on. snapshot returns the empty map's RuleSets until
 * refresh has run.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.api.IntactRuleSet;
import com.pelvotor.data.qc.api.Rule;
import com.pelvotor.data.qc.api.RuleSet;
import com.pelvotor.data.qc.api.RuleSets;
import com.pelvotor.data.qc.api.Validator;
import com.pelvotor.data.qc.api.value.Trimmable;
import com.pelvotor.data.qc.impl.value.TrueValidator;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Deprecated
public class EastRulesHolder {

    private static final Logger log = LoggerFactory.getLogger(EastRulesHolder.class);

    /**
     * Captures the first two quoted arguments of an exists call. For example, exists("ACCT", "NO",
     * x) yields entity ACCT and field NO.
     */
    private static final Pattern EXISTS_PATTERN = Pattern.compile("exists\\s*\\(\\s*\"(?<entity>.*?)\",\\s*\"(?<field>.*?)\",.*?\\)");

    /**
     * Weak keys compare maps by identity and let entries go once a map is no longer referenced.
     * Repeated snapshots of one published map share one RuleSets, and each refresh gets a new one.
     */
    private static final LoadingCache<Map<String, IntactRuleSet>, RuleSets> SNAPSHOTS = Caffeine.newBuilder().weakKeys()
            .build(ruleSetMap -> RuleSets.of(ruleSetMap));

    private final EastValidatorFactory validatorFactory;
    /**
     * Replaced wholesale, never mutated. Being volatile, a reader sees either the old map or the
     * complete new one.
     */
    private volatile Map<String, IntactRuleSet> ruleSets = ImmutableMap.of();

    public EastRulesHolder(EastValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    public void refresh(List<EastRuleDefinition> definitions) {
        // Sorts the caller's list in place, so the list must be mutable. Sorting by entity then id
        // fixes the order of graph nodes and of rules within each entity.
        definitions.sort(Comparator.comparing(EastRuleDefinition::getEntity)
                .thenComparing(EastRuleDefinition::getId));

        ListMultimap<String, Rule> rulesMap = ArrayListMultimap.create();
        //有向图
        MutableGraph<String> entityGraph = GraphBuilder.directed().allowsSelfLoops(true).build();
        definitions.forEach(definition -> {
            String id = definition.getId();
            String entity = definition.getEntity();
            String field = definition.getField();
            String fieldName = definition.getFieldName();
            String message = definition.getMessage();

            //提取规则间依赖关系
            {
                //如果inEntity和inField其中一个为空，则必须两者都为空
                boolean isInEntityNull = StringUtils.isEmpty(definition.getInEntity());
                boolean isInFieldNull = StringUtils.isEmpty(definition.getInField());

                // A mismatched pair only logs and adds no edge. The rule itself is still built
                // below.
                if (isInEntityNull != isInFieldNull) {
                    log.warn("BROKEN: Rule [{}:{}:{}], inEntity & inField must NOT be empty", id, entity, field);
                } else if (!isInEntityNull) {
                    entityGraph.putEdge(definition.getInEntity(), entity);
                }

                if (definition.getScript() != null) {
                    Matcher matcher = EXISTS_PATTERN.matcher(definition.getScript());
                    while (matcher.find()) {
                        entityGraph.putEdge(matcher.group("entity"), entity);
                    }
                }
            }

            Validator validator = validatorFactory.build(definition);
            // Compared by identity with the shared always-true instance. Such a rule is skipped,
            // but edges added above stay. An entity whose rules are all skipped can still appear
            // in the result with an empty rule list.
            if (validator == TrueValidator.INSTANCE) {
                log.warn("IGNORE: Rule [{}:{}:{}], always true", id, entity, field);
                return;
            }

            entityGraph.addNode(entity);
            rulesMap.put(entity, Rule.of(id, message, field, fieldName, Trimmable.NONE, validator));
        });

        // Every graph node becomes an entry, including entities that are only referenced and have
        // no rules, which get an empty list. The immutable map keeps the dependency order from
        // traverse.
        this.ruleSets = traverse(entityGraph).stream().collect(ImmutableMap.toImmutableMap(entity -> entity, entity -> {
            RuleSet ruleSet = RuleSet.of(entity, entity);
            return IntactRuleSet.of(ruleSet, rulesMap.get(entity));
        }));
    }

    public RuleSets snapshot() {
        return SNAPSHOTS.get(this.ruleSets);
    }

    /**
     * 对有向图节点进行正序排序
     */
    private static List<String> traverse(Graph<String> graph) {
        // traversed holds the result in order. seen holds only the current recursion path and is
        // used to stop cycles.
        Set<String> traversed = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();

        graph.nodes().forEach(node -> traverseInternal(graph, traversed, seen, node));

        return ImmutableList.copyOf(traversed);
    }

    private static void traverseInternal(Graph<String> graph, Set<String> traversed, Set<String> seen, String node) {
        seen.add(node);

        for (String predecessor : graph.predecessors(node)) {
            // A predecessor already on the path closes a cycle and is skipped. One already placed
            // needs no second visit.
            if (seen.contains(predecessor) || traversed.contains(predecessor)) {
                continue;
            }
            traverseInternal(graph, traversed, seen, predecessor);
        }

        seen.remove(node);
        // A node is placed only after all its reachable predecessors. Edge A→B gives A before B.
        // In the cycle A→B→A starting at A, B is placed first, then A.
        traversed.add(node);
    }

}
