/*
 * Reports an invalid or expired grant by wrapping the text in a static Mule message. TokenManager
 * throws it when a refresh token cannot be exchanged.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.security.ServerSecurityException;

public class InvalidGrantException extends ServerSecurityException {

  private static final long serialVersionUID = 1756660735387308711L;

  public InvalidGrantException(final String msg) {
    super(I18nMessageFactory.createStaticMessage(msg));
  }

  public InvalidGrantException(final String msg, Throwable t) {
    super(I18nMessageFactory.createStaticMessage(msg), t);
  }
}
