package com.garletia.modules.oauth2.provider.api.exception;

import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The module's error. When it carries a {@link Message}, the message's attributes say how the
 * host answers: HTTP status, reason phrase and headers.
 */
public class OAuth2Exception extends ModuleException {

  private static final long serialVersionUID = -4713956208347617350L;

  /**
   * Transient because a Message is not serializable. A deserialized exception has no message to
   * answer with.
   */
  private final transient Message errorMessage;

  public OAuth2Exception(final String message, final OAuth2ProviderError error) {
    // Carries no message, so the host decides the answer.
    this(message, error, null);
  }

  public OAuth2Exception(final String message, final OAuth2ProviderError error, final Message errorMessage) {
    super(message, error);
    this.errorMessage = errorMessage;
  }

  /**
   * @return the message to answer with, or null
   */
  public Message getErrorMessage() {
    return errorMessage;
  }
}
