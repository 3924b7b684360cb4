package com.garletia.modules.oauth2.provider.api.token.generator;

import com.garletia.modules.oauth2.provider.internal.token.generator.ObjectStoreAwareRefreshTokenStrategy;

/**
 * Issues a new refresh token at each exchange.
 */
public class MultipleRefreshTokensStrategy extends ObjectStoreAwareRefreshTokenStrategy {

  @Override
  public String exchangeRefreshToken(final String refreshTokenId) {
    // The old id plays no part. Every exchange yields a newly generated refresh token.
    return generateRefreshToken();
  }
}
