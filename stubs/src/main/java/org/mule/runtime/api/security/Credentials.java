/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

public interface Credentials {

  String getUsername();

  char[] getPassword();
}
