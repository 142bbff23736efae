/*
 * Declares an empty class here, with no members and no annotations.
 */
package com.ixravio.careaware.persistence.config;

public class JPAConfig {
}
