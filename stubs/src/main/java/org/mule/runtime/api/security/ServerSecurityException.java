/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

import org.mule.runtime.api.i18n.I18nMessage;

public class ServerSecurityException extends SecurityException {

  private static final long serialVersionUID = 1L;

  public ServerSecurityException(final I18nMessage message) {
    super(message);
  }

  public ServerSecurityException(final I18nMessage message, final Throwable cause) {
    super(message, cause);
  }
}
