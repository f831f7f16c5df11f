/*
 * Spring Boot entry point that wires the validator: it builds the rule repository from the
 * configured or default rule CSV, an errors importer bound to the configured import table, and an
 * initializer that copies optional tuning properties onto the batch service. The properties class
 * is bound under its prefix, and EastValidatorConfiguration is imported alongside component
 * scanning, which picks up the runner in this package.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.data.qc.impl.ValidateBatchServiceImpl;
import com.pelvotor.east.validate.api.EastRuleDefinition;
import com.pelvotor.east.validate.impl.EastValidateRepository;
import com.pelvotor.east.validate.impl.EastValidatorConfiguration;
import com.pelvotor.east.validate.impl.csv.EastCsvRules;
import com.google.common.collect.Multimaps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

@SpringBootApplication
@Import(EastValidatorConfiguration.class)
@EnableConfigurationProperties(EastValidatorProperties.class)
public class EastValidatorApplication {

    @Bean
    public EastValidateRepository eastValidateRepository(EastValidatorProperties validatorProperties) throws IOException {
        Resource resource = validatorProperties.getRules();
        List<EastRuleDefinition> rules;
        if (resource == null) {
            rules = EastCsvRules.load();
        } else {
            try (InputStream stream = resource.getInputStream()) {
                rules = EastCsvRules.load(stream);
            }
        }
        // Rules are grouped by entity into an immutable Guava multimap that keeps each entity's
        // rules in file order; a rule whose entity is null makes indexing throw.
        return new EastValidateRepository(Multimaps.index(rules, EastRuleDefinition::getEntity));
    }

    @Bean
    public EastErrorsImporter eastErrorsImporter(DataSource dataSource, EastValidatorProperties validatorProperties) {
        return new EastErrorsImporter(dataSource, validatorProperties.getImportTable());
    }

    @Bean
    public InitializingBean initializer(ValidateBatchServiceImpl validateBatchService, EastValidatorProperties validatorProperties) {
        // Returned as an InitializingBean so Spring runs it while creating this bean, before
        // ApplicationRunner beans such as the runner execute, so validation already sees these
        // settings.
        return () -> {
            // Each setting is applied only when configured (non-null, or a non-empty cache path),
            // leaving the service's own value otherwise.
            if (validatorProperties.getEntityParallelism() != null) {
                validateBatchService.setEntityParallelism(validatorProperties.getEntityParallelism());
            }
            if (validatorProperties.getValidateParallelism() != null) {
                validateBatchService.setValidateParallelism(validatorProperties.getValidateParallelism());
            }
            if (!StringUtils.isEmpty(validatorProperties.getCachePath())) {
                validateBatchService.setCachePath(Paths.get(validatorProperties.getCachePath()));
            }
            if (validatorProperties.getCacheMaximumWeight() != null) {
                validateBatchService.setCacheMaximumWeight(validatorProperties.getCacheMaximumWeight());
            }
        };
    }

    public static void main(String[] args) {
        SpringApplication.run(EastValidatorApplication.class, args);
    }
}
