/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.exception.MuleException;

public class ServerNotFoundException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ServerNotFoundException(final String name) {
    super(createStaticMessage("No server named " + name));
  }
}
