/*
 * Signals that a rate limit was exceeded, carrying only a message and using the provider's
 * security exception type as its base.
 */
package com.garletia.modules.oauth2.provider.internal.ratelimit;

import com.garletia.modules.oauth2.provider.internal.OAuth2ProviderSecurityException;

public class RateLimitExceededException extends OAuth2ProviderSecurityException {
    private static final long serialVersionUID = 7881840698994028105L;

    public RateLimitExceededException(final String msg) {
        super(msg);
    }
}
