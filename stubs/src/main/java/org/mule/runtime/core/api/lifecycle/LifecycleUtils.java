/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;

public abstract class LifecycleUtils {

  private LifecycleUtils() {}

  /**
   * Starts the object when it is {@link Startable}; anything else is left as it is.
   */
  public static void startIfNeeded(final Object object) throws MuleException {
    if (object instanceof Startable) {
      ((Startable) object).start();
    }
  }
}
