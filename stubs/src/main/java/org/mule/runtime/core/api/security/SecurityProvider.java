/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;

public interface SecurityProvider {

  String getName();

  boolean supports(Class<?> authenticationType);

  Authentication authenticate(Authentication authentication) throws SecurityException;
}
