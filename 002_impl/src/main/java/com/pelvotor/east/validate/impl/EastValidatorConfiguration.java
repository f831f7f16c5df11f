/*
 * Spring configuration that scans this package for components and imports the shared validator
 * configuration.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.data.qc.impl.ValidatorConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@ComponentScan
@Configuration
@Import(ValidatorConfiguration.class)
public class EastValidatorConfiguration {

}
