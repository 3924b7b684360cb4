/*
 * Six error types as enum constants; the error providers return subsets, and OAuth2Exception
 * carries one.
 */
package com.garletia.modules.oauth2.provider.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors of the OAuth2 provider module.
 */
public enum OAuth2ProviderError implements ErrorTypeDefinition<OAuth2ProviderError> {
  CLIENT_ALREADY_EXISTS,
  NO_SUCH_CLIENT,
  INVALID_CONFIGURATION,
  INVALID_TOKEN,
  TOKEN_UNAUTHORIZED,
  OAUTH_SERVER_SECURITY
}
