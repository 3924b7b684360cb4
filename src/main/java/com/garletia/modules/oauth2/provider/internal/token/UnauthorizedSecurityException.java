/*
 * Security exception with a caller-supplied error phrase. TokenSecurityProvider throws it for
 * missing, expired or mismatched tokens and for unmatched roles.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import com.garletia.modules.oauth2.provider.internal.OAuth2ProviderSecurityException;

public class UnauthorizedSecurityException extends OAuth2ProviderSecurityException {

    private static final long serialVersionUID = -8947733237732626627L;

    public UnauthorizedSecurityException(String errorPhrase) {
        super(errorPhrase);
    }
}
