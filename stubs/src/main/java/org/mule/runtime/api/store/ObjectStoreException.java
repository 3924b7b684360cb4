/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectStoreException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ObjectStoreException(final I18nMessage message) {
    super(message);
  }
}
