/*
 * Validates a single record against the rule set that ruleSetId names in the injected RuleSets.
 * The reporting date, corporation and organisation are placed in the context, and the list that
 * ValidateService returns is passed back as is.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.annotation.Nullable;
import com.pelvotor.data.qc.api.IntactRuleSet;
import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.Rule;
import com.pelvotor.data.qc.api.RuleSets;
import com.pelvotor.data.qc.api.ValidateContext;
import com.pelvotor.data.qc.api.ValidateService;
import com.pelvotor.data.qc.impl.MapValidateContext;
import com.pelvotor.east.validate.api.EastValidateService;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

@Component
public class EastValidateServiceImpl implements EastValidateService {

    private final RuleSets ruleSets;
    private final ValidateService validateService;

    @Contract(pure = true)
    public EastValidateServiceImpl(RuleSets ruleSets, ValidateService validateService) {
        this.ruleSets = ruleSets;
        this.validateService = validateService;
    }

    public List<Rule> validate(String cjrqDate, @Nullable String corpId, @Nullable String orgId, String ruleSetId, Record record) {
        IntactRuleSet ruleSet = ruleSets.getIntactRuleSet(ruleSetId);
        // The context is built on the set's own RuleSet view. corpId and orgId are added even when
        // null.
        ValidateContext context = MapValidateContext.builder(ruleSet.asRuleSet())
                .context(EastValidatorConstants.CONTEXT_CJRQ_DATE, cjrqDate)
                .context(EastValidatorConstants.CONTEXT_CORP_ID, corpId)
                .context(EastValidatorConstants.CONTEXT_ORG_ID, orgId)
                .build();

        return validateService.validate(ruleSet.getRules(), context, record);
    }

}
