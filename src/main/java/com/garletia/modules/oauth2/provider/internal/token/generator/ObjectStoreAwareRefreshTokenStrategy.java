package com.garletia.modules.oauth2.provider.internal.token.generator;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * A strategy that issues refresh tokens, so the provider keeps them in a store: the one given here,
 * or else one of its own.
 */
public abstract class ObjectStoreAwareRefreshTokenStrategy extends AbstractRefreshTokenStrategy {

  /**
   * Optional and given by reference only, not by expression, so it stays null when no store is
   * named.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @ObjectStoreReference
  private ObjectStore objectStore;

  /**
   * Null when no store was configured, in which case the provider uses one of its own.
   */
  public ObjectStore getObjectStore() {
    return objectStore;
  }
}
