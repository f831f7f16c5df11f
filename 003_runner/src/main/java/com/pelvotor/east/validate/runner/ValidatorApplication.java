/*
 * Spring Boot entry point that imports ValidatorConfiguration and binds ValidatorProperties. It
 * defines beans that adapt those properties: a primary exists-validator factory, an ErrorsImporter
 * for the configured import table, and an initializer that pushes optional tuning values into the
 * batch service. ValidatorRunner then drives the actual work once the context is up.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.impl.ValidateBatchServiceImpl;
import com.pelvotor.east.validate.impl.ValidatorConfiguration;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.exists.JdbcExistsValidatorFactory;

import java.nio.file.Paths;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.util.StringUtils;

/**
 * 验证程序, 运行方式见 {@link ValidatorRunner}
 */
@SpringBootApplication
@Import({ValidatorConfiguration.class})
@EnableConfigurationProperties({ValidatorProperties.class})
public class ValidatorApplication {
    // @Primary makes this factory the one injected when more than one ExistsValidatorFactory bean
    // is present.
    @Bean
    @Primary
    public ExistsValidatorFactory customJdbcExistsValidatorFactory(DataSource dataSource, ValidatorProperties validatorProperties) {
        // The last argument is "" when no partition id is configured (null or empty) and null when
        // one is. For example, running without partitionId passes "".
        return new JdbcExistsValidatorFactory(dataSource, validatorProperties.getTablePrefix(), null, StringUtils.isEmpty(validatorProperties.getPartitionId()) ? "" : null);
    }

    @Bean
    public ErrorsImporter errorsImporter(DataSource dataSource, ValidatorProperties validatorProperties) {
        return new ErrorsImporter(dataSource, validatorProperties.getImportTable());
    }

    @Bean
    public InitializingBean initializer(ValidateBatchServiceImpl validateBatchService, ValidatorProperties validatorProperties) {
        // Each setting is applied only when it is configured, so an unset property leaves the
        // service's own value in place. The cache path uses hasLength, so an empty string also
        // counts as unset.
        return () -> {
            if (validatorProperties.getTableParallelism() != null) {
                validateBatchService.setTableParallelism(validatorProperties.getTableParallelism());
            }
            if (validatorProperties.getValidateParallelism() != null) {
                validateBatchService.setValidateParallelism(validatorProperties.getValidateParallelism());
            }
            if (StringUtils.hasLength(validatorProperties.getCachePath())) {
                validateBatchService.setCachePath(Paths.get(validatorProperties.getCachePath()));
            }
            if (validatorProperties.getCacheMaximumWeight() != null) {
                validateBatchService.setCacheMaximumWeight(validatorProperties.getCacheMaximumWeight());
            }
        };
    }

    public static void main(String[] args) {
        SpringApplication.run(ValidatorApplication.class, args);
    }
}
