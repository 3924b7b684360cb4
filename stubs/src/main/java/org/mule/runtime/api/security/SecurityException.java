/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class SecurityException extends MuleException {

  private static final long serialVersionUID = 1L;

  public SecurityException(final I18nMessage message) {
    super(message);
  }

  public SecurityException(final I18nMessage message, final Throwable cause) {
    super(message, cause);
  }
}
