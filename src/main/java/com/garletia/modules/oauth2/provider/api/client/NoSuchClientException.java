/*
 * Exception that pairs a caller-supplied message with the fixed NO_SUCH_CLIENT provider error, so
 * OAuth2Exception handlers can tell this case apart.
 */
package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;
import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

public class NoSuchClientException extends OAuth2Exception {

  private static final long serialVersionUID = -3204802829729123029L;

  public NoSuchClientException(final String msg) {
    super(msg, OAuth2ProviderError.NO_SUCH_CLIENT);
  }
}
