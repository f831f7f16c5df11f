/*
 * Checks one record against a list of rules and returns the rules it breaks, in their original
 * order.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.ValidateService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

@Component
public class ValidateServiceImpl implements ValidateService {
    private final RulesHolder rulesHolder;

    @Contract(pure = true)
    public ValidateServiceImpl(RulesHolder rulesHolder) {
        this.rulesHolder = rulesHolder;
    }

    /**
     * Looks up the table's rules and uses a context that holds only the batch, partition and
     * table.
     */
    public List<Rule> validate(String batchId, @Nullable String partitionId, String table, Map<String, ?> record) {
        return validate(rulesHolder.getRules(table), MapValidateContext.of(batchId, partitionId, table), record);
    }

    @Override
    public List<Rule> validate(List<Rule> rules, ValidateContext context, Map<String, ?> record) {
        return rules.stream()
                .filter(rule -> {
                    // A missing field gives null, so each validator must accept or reject a null
                    // value. It also receives the whole record.
                    Object value = record.get(rule.getFieldName());
                    return !rule.getValidator().validate(context, record, value);
                })
                .collect(Collectors.toList());
    }
}
