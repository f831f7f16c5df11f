/*
 * Loads the validation rule definitions once at startup and hands them to the shared RulesHolder.
 * afterPropertiesSet reads the configured rules resource when one is set, and otherwise takes
 * CsvRules' built-in set. It then calls refresh with whichever list it got.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.api.RuleDefinition;
import com.pelvotor.east.validate.impl.RulesHolder;
import com.pelvotor.east.validate.impl.csv.CsvRules;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 规则加载
 */
@Component
public class CsvRulesLoader implements InitializingBean {
    private final ValidatorProperties validatorProperties;
    private final RulesHolder rulesHolder;

    @Contract(pure = true)
    public CsvRulesLoader(ValidatorProperties validatorProperties, RulesHolder rulesHolder) {
        this.validatorProperties = validatorProperties;
        this.rulesHolder = rulesHolder;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        List<RuleDefinition> rules;
        Resource resource = validatorProperties.getRules();
        if (resource == null) {
            rules = CsvRules.load();
        } else {
            // The stream is closed by try-with-resources as soon as load returns, so CsvRules.load
            // must read everything it needs before returning.
            try (InputStream inputStream = resource.getInputStream()) {
                rules = CsvRules.load(inputStream);
            }
        }
        rulesHolder.refresh(rules);
    }
}
