/*
 * Spring configuration that scans this package and supplies the shared scheduler the validation
 * pipeline runs on.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.impl.reactor.ConnectionThreadFactory;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@ComponentScan
@Configuration
public class ValidatorConfiguration {
    /**
     * Each thread comes from ConnectionThreadFactory with the data source. Idle threads are
     * dropped after 60 seconds, and Spring disposes the scheduler when the context closes.
     */
    @Bean(destroyMethod = "dispose")
    public Scheduler validateScheduler(DataSource dataSource) {
        return Schedulers.newBoundedElastic(
                Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE,
                Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE,
                new ConnectionThreadFactory("validate", dataSource),
                60
        );
    }
}
