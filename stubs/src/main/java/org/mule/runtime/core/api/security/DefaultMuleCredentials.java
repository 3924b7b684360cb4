/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.security.Credentials;

public class DefaultMuleCredentials implements Credentials {

  private final String username;
  private final char[] password;

  public DefaultMuleCredentials(final String username, final char[] password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public char[] getPassword() {
    return password;
  }
}
