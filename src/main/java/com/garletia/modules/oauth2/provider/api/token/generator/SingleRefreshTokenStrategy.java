package com.garletia.modules.oauth2.provider.api.token.generator;

import com.garletia.modules.oauth2.provider.internal.token.generator.ObjectStoreAwareRefreshTokenStrategy;

/**
 * Keeps one refresh token for the life of the grant: an exchange hands the same one back.
 */
public class SingleRefreshTokenStrategy extends ObjectStoreAwareRefreshTokenStrategy {

  @Override
  public String exchangeRefreshToken(final String refreshTokenId) {
    // The exchanged id is handed back unchanged.
    return refreshTokenId;
  }
}
