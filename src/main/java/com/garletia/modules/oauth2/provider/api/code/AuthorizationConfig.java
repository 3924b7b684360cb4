package com.garletia.modules.oauth2.provider.api.code;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * Parameters of the {@code authorization_code} grant type.
 */
public class AuthorizationConfig {

  // Path of the authorization endpoint on the listener.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "/authorize")
  private String path;

  // Store for authorization codes; when absent the provider creates its own.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @ObjectStoreReference
  private ObjectStore authorizationCodeStore;

  /**
   * Gives /authorize when not configured.
   */
  public String getPath() {
    return path;
  }

  /**
   * Null when not configured.
   */
  public ObjectStore getAuthorizationCodeStore() {
    return authorizationCodeStore;
  }
}
