/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.lifecycle.Initialisable;

public abstract class AbstractSecurityProvider implements SecurityProvider, Initialisable {

  private final String name;

  protected AbstractSecurityProvider(final String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Nothing to prepare by default.
   */
  @Override
  public void initialise() {}
}
