package com.ixravio.careaware.ibus.core.security;

/**
 * The security state a thread holds, carried between processes as JSON in the IBUS_SECURITY_CONTEXT property.
 */
public class InternalSecurityState {
    private String principal;
    private String token;
}
