package com.ixravio.careaware.ibus.core.security;

/**
 * The security state a thread holds, carried between processes as JSON in the IBUS_SECURITY_CONTEXT property.
 */
public class InternalSecurityState {
    private String principal;
    private String token;

    public InternalSecurityState() {
    }

    /**
     * @param principal the acting principal
     * @param token the credential token of the principal
     */
    public InternalSecurityState(String principal, String token) {
        this.principal = principal;
        this.token = token;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getToken() {
        return token;
    }
}
