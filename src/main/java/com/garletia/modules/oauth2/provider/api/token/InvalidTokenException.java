/*
 * Raises an OAuth2Exception tagged with the INVALID_TOKEN provider error, built either from a
 * plain reason phrase or from an HTTP response message.
 */
package com.garletia.modules.oauth2.provider.api.token;

import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;
import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.runtime.api.message.Message;

public class InvalidTokenException extends OAuth2Exception {

  private static final long serialVersionUID = -1109237666394421517L;

  public InvalidTokenException(final String reasonPhrase) {
    super(reasonPhrase, OAuth2ProviderError.INVALID_TOKEN);
  }
  
  /**
   * The message's attribute value must be HttpListenerResponseAttributes, or the cast throws
   * ClassCastException. Its reason phrase becomes the exception text, and the message itself is
   * passed on.
   */
  public InvalidTokenException(Message message)
  {
    super(((HttpListenerResponseAttributes)message.getAttributes().getValue()).getReasonPhrase(), OAuth2ProviderError.INVALID_TOKEN, message);
  }
}
