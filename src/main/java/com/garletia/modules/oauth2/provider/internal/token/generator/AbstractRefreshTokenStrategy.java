package com.garletia.modules.oauth2.provider.internal.token.generator;

import com.garletia.modules.oauth2.provider.api.token.generator.RefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.TokenGeneratorStrategy;

/**
 * Base of the refresh token strategies: new refresh tokens come from the provider's
 * {@link TokenGeneratorStrategy}, which the configuration sets before the first grant.
 */
public abstract class AbstractRefreshTokenStrategy implements RefreshTokenStrategy {

  protected TokenGeneratorStrategy tokenGeneratorStrategy;

  /**
   * The generator must be set before the first call, or this throws a NullPointerException; each
   * call asks it for a new token.
   */
  @Override
  public String generateRefreshToken() {
    return tokenGeneratorStrategy.generateToken();
  }

  /**
   * Replacing the generator affects only tokens generated after this call.
   */
  public void setTokenGeneratorStrategy(final TokenGeneratorStrategy tokenGeneratorStrategy) {
    this.tokenGeneratorStrategy = tokenGeneratorStrategy;
  }
}
