/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

import java.util.Map;

public interface Authentication {

  Object getCredentials();

  Object getPrincipal();

  Map<String, Object> getProperties();

  Authentication setProperties(Map<String, Object> properties);
}
