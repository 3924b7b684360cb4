package com.garletia.modules.oauth2.provider.internal.processor;

import org.mule.runtime.core.api.security.DefaultMuleCredentials;

/**
 * The credentials of a client: its id is the user name and its secret the password.
 */
public class ClientSecretCredentials extends DefaultMuleCredentials {

  public ClientSecretCredentials(final String clientId, final char[] clientSecret) {
    super(clientId, clientSecret);
  }

  public String getClientId() {
    return getUsername();
  }

  /**
   * Each call builds a new String from the password characters rather than returning a stored one.
   */
  public String getClientSecret() {
    return new String(getPassword());
  }
}
