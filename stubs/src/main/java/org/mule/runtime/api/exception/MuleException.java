/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {

  private static final long serialVersionUID = 1L;

  protected MuleException(final I18nMessage message) {
    super(message.getMessage());
  }

  protected MuleException(final I18nMessage message, final Throwable cause) {
    super(message.getMessage(), cause);
  }
}
