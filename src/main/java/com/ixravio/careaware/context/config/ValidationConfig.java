/*
 * Spring configuration that scans the eligibility validation package so its annotated components
 * become beans in the application context.
 */
package com.ixravio.careaware.context.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"com.ixravio.ibus.cfc.eligibility.validation"})
public class ValidationConfig {
}
