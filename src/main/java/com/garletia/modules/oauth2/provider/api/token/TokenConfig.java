package com.garletia.modules.oauth2.provider.api.token;

import com.garletia.modules.oauth2.provider.api.token.generator.NoRefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.RefreshTokenStrategy;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * Parameters of the token endpoint and of the tokens it grants.
 */
public class TokenConfig {

  // Path of the token endpoint on the listener.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "/token")
  private String path;

  // Lifetime of an access token, in tokenTtlTimeUnit.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "3600")
  private long tokenTtl;

  /**
   * Unit of tokenTtl.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "SECONDS")
  private TimeUnit tokenTtlTimeUnit;

  // Store for access tokens; when absent the provider creates its own.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @ObjectStoreReference
  private ObjectStore tokenStore;

  // How refresh tokens are issued and exchanged.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @NullSafe(defaultImplementingType = NoRefreshTokenStrategy.class)
  private RefreshTokenStrategy refreshTokenStrategy;

  public String getPath() {
    return path;
  }

  public long getTokenTtl() {
    return tokenTtl;
  }

  public TimeUnit getTokenTtlTimeUnit() {
    return tokenTtlTimeUnit;
  }

  /**
   * For example 2 HOURS gives 7200.
   */
  public long getTokenTtlInSeconds() {
    // Truncates toward zero, so 1500 MILLISECONDS gives 1 and 500 gives 0. Values past the long
    // range saturate at Long.MAX_VALUE.
    return tokenTtlTimeUnit.toSeconds(tokenTtl);
  }

  public ObjectStore getTokenStore() {
    return tokenStore;
  }

  public RefreshTokenStrategy getRefreshTokenStrategy() {
    // Never null after configuration. An absent strategy becomes a NoRefreshTokenStrategy.
    return refreshTokenStrategy;
  }
}
