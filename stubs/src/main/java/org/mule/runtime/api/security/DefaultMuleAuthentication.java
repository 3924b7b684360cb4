/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.security;

import java.util.HashMap;
import java.util.Map;

/**
 * An authentication by user name and password: the user name is the principal, the password the
 * credentials.
 */
public class DefaultMuleAuthentication implements Authentication {

  private final Credentials credentials;
  private final Map<String, Object> properties;

  public DefaultMuleAuthentication(final Credentials credentials) {
    this(credentials, new HashMap<>());
  }

  private DefaultMuleAuthentication(final Credentials credentials, final Map<String, Object> properties) {
    this.credentials = credentials;
    this.properties = properties;
  }

  @Override
  public Object getCredentials() {
    return credentials.getPassword();
  }

  @Override
  public Object getPrincipal() {
    return credentials.getUsername();
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Authentication setProperties(final Map<String, Object> properties) {
    return new DefaultMuleAuthentication(credentials, properties);
  }
}
