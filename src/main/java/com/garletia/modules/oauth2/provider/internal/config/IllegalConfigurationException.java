package com.garletia.modules.oauth2.provider.internal.config;

/**
 * A configuration that breaks a rule of the provider; it stops the deployment.
 */
public class IllegalConfigurationException extends RuntimeException {

  private static final long serialVersionUID = -2861270245315098417L;

  /**
   * Unchecked, so configuration code can throw it without declaring it.
   */
  public IllegalConfigurationException(final String message) {
    super(message);
  }
}
