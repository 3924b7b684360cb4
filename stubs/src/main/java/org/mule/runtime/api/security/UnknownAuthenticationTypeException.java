/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Not a {@link SecurityException}: the set-up is wrong, not the authentication.
 */
public class UnknownAuthenticationTypeException extends MuleException {

  private static final long serialVersionUID = 1L;

  public UnknownAuthenticationTypeException(final I18nMessage message) {
    super(message);
  }
}
