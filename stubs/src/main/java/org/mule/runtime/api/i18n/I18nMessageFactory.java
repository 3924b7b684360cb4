/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.i18n;

public abstract class I18nMessageFactory {

  private I18nMessageFactory() {}

  public static I18nMessage createStaticMessage(final String message) {
    return new I18nMessage(message);
  }
}
