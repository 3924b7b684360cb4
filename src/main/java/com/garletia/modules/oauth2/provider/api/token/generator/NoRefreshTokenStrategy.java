package com.garletia.modules.oauth2.provider.api.token.generator;

import com.garletia.modules.oauth2.provider.internal.token.generator.AbstractRefreshTokenStrategy;

/**
 * Issues no refresh tokens, so there is none to exchange.
 */
public class NoRefreshTokenStrategy extends AbstractRefreshTokenStrategy {

  @Override
  public String exchangeRefreshToken(final String refreshTokenId) {
    // Null means no refresh token is handed out.
    return null;
  }

  @Override
  public String generateRefreshToken() {
    // Null: the token response carries no refresh token.
    return null;
  }
}
