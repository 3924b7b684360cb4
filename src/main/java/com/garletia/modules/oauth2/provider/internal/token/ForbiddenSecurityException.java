/*
 * Security exception with a caller-supplied error phrase. TokenSecurityProvider throws it when a
 * token lacks a requested scope.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import com.garletia.modules.oauth2.provider.internal.OAuth2ProviderSecurityException;

public class ForbiddenSecurityException extends OAuth2ProviderSecurityException {

    private static final long serialVersionUID = -2468090514583619591L;

    public ForbiddenSecurityException(String errorPhrase) {
        super(errorPhrase);
    }
}
