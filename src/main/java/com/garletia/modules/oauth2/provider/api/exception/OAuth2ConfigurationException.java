/*
 * Signals a configuration problem as an OAuth2Exception carrying the given phrase and the
 * INVALID_CONFIGURATION provider error.
 */
package com.garletia.modules.oauth2.provider.api.exception;

import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

public class OAuth2ConfigurationException extends OAuth2Exception {

  private static final long serialVersionUID = 1959981730148405689L;

  public OAuth2ConfigurationException(String errorPhrase)
  {
    super(errorPhrase, OAuth2ProviderError.INVALID_CONFIGURATION);
  }
}
