package com.ixravio.ibus.cfc.eligibility.validation;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixravio.careaware.context.config.ValidationConfig;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Sits in the package ValidationConfig scans, with a validation bean for it to find.
 */
class ValidationConfigTest {
    @Component
    static class Validator {
    }

    @Test
    void loadsValidationBeans() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ValidationConfig.class)) {
            assertNotNull(context.getBean(Validator.class));
        }
    }
}
