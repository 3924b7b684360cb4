package com.garletia.modules.oauth2.provider.api.token.generator;

/**
 * Pluggable source of access token identifiers; also handed to the refresh token strategy.
 */
public interface TokenGeneratorStrategy {
 /**
  * @return A random string to use as the token identifier
  */
  String generateToken();

}
