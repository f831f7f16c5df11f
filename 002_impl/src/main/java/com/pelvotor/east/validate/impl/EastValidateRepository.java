/*
 * Serves rule sets and rule definitions from a fixed in-memory multimap of definitions keyed by
 * entity. Callers may give a rule-set id with or without the rule-set prefix. Type definitions are
 * always empty.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.api.RuleDefinition;
import com.pelvotor.data.qc.api.RuleSet;
import com.pelvotor.data.qc.api.TypeDefinition;
import com.pelvotor.data.qc.impl.repository.ValidateRepository;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class EastValidateRepository implements ValidateRepository {

    private final Multimap<String, EastRuleDefinition> definitions;

    public EastValidateRepository(Multimap<String, EastRuleDefinition> definitions) {
        // The copy is taken once, so later changes to the caller's multimap are not seen.
        // ImmutableMultimap rejects null keys and values.
        this.definitions = ImmutableMultimap.copyOf(definitions);
    }

    public RuleSet findRuleSet(String ruleSetId) {
        String entity = toEntity(ruleSetId);
        Collection<EastRuleDefinition> collection = definitions.get(entity);
        // Returns null when the entity has no definitions, rather than an empty rule set.
        if (collection.isEmpty()) {
            return null;
        }
        return RuleSet.of(ruleSetId, entity);
    }

    public List<RuleDefinition> findRuleDefinitions(String ruleSetId) {
        String entity = toEntity(ruleSetId);
        // Each call wraps the definitions afresh and returns an empty list for an unknown entity.
        return definitions.get(entity).stream().map(EastRuleDefinitionWrapper::new).collect(Collectors.toList());
    }

    public Map<String, TypeDefinition> findTypeDefinitions(Set<String> typeIdSet) {
        return Collections.emptyMap();
    }

    static String toEntity(String ruleSetId) {
        String entity;
        // A prefixed id such as "<prefix>LOAN" becomes "LOAN". An id without the prefix is used
        // unchanged.
        if (ruleSetId.startsWith(EastValidatorConstants.RULE_SET_ID_PREFIX)) {
            entity = ruleSetId.substring(EastValidatorConstants.RULE_SET_ID_PREFIX.length());
        } else {
            entity = ruleSetId;
        }
        return entity;
    }

}
