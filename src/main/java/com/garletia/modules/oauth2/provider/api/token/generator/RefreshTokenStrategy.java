package com.garletia.modules.oauth2.provider.api.token.generator;

import org.mule.runtime.extension.api.annotation.Extensible;

/**
 * Skeletal RefreshToken generator strategy
 *
 */
@Extensible
public interface RefreshTokenStrategy {

  /**
   * Generates a token given a refresh token.
   *
   * @param refreshTokenId External id used to identify the refresh token, usually generated using
   * {@link #generateRefreshToken()}
   *
   * @return The refresh token
   */
  String exchangeRefreshToken(String refreshTokenId);

  /**
   * @return A new token with out generating a particular Auth Token.
   */
  String generateRefreshToken();
}
