/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  I18nMessage(final String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
