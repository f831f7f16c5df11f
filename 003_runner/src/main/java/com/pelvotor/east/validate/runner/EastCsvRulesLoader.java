/*
 * Loads the validation rule definitions once at bean initialization and hands them to the shared
 * rules holder through refresh. When no rules resource is configured it uses the no-argument
 * EastCsvRules.load; otherwise it parses the configured resource's stream.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.pelvotor.east.validate.impl.EastRulesHolder;
import com.pelvotor.east.validate.impl.csv.EastCsvRules;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

@Deprecated
@SuppressWarnings("DeprecatedIsStillUsed")
public class EastCsvRulesLoader implements InitializingBean {

    private final EastValidatorProperties validatorProperties;
    private final EastRulesHolder rulesHolder;

    @Contract(pure = true)
    public EastCsvRulesLoader(EastValidatorProperties validatorProperties,
                              EastRulesHolder rulesHolder) {
        this.validatorProperties = validatorProperties;
        this.rulesHolder = rulesHolder;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Resource resource = validatorProperties.getRules();
        List<EastRuleDefinition> rules;
        if (resource == null) {
            rules = EastCsvRules.load();
        } else {
            // Try-with-resources closes the resource stream once parsing ends, also when load
            // throws, and in that case refresh is never reached, so the holder keeps its previous
            // rules.
            try (InputStream stream = resource.getInputStream()) {
                rules = EastCsvRules.load(stream);
            }
        }
        rulesHolder.refresh(rules);
    }
}
