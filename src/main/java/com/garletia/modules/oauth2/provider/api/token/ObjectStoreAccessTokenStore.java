/*
 * Stores token holders in one object store keyed by the access token string, using the shared
 * helpers of AbstractObjectStoreBacked. It has no refresh token support: lookup by refresh token
 * always yields null, and the refresh removal and the refresh setter do nothing, leaving those to
 * a subclass.
 */
package com.garletia.modules.oauth2.provider.api.token;

import com.garletia.modules.oauth2.provider.internal.AbstractObjectStoreBacked;

import org.mule.runtime.api.store.ObjectStore;

/**
 * ObjectStore backed Access {@link ObjectStoreAccessTokenStore} implementation of a {@link TokenStore}.
 * 
 */
public class ObjectStoreAccessTokenStore extends AbstractObjectStoreBacked<AccessTokenStoreHolder> implements TokenStore {

  public static final String ACCESS_TOKENS_PARTITION = "AccessTokens";

  /**
   * Protected so a subclass can delete access entries directly when it clears them by refresh
   * token.
   */
  protected ObjectStore accessTokenObjectStore;

  @Override
  public void store(final AccessTokenStoreHolder accessTokenStoreHolder) {
    putInObjectStore(accessTokenStoreHolder.getAccessToken().getAccessToken(), accessTokenStoreHolder, accessTokenObjectStore);
  }

  @Override
  public AccessTokenStoreHolder retrieveByAccessToken(final String accessToken) {
    return getFromObjectStore(accessToken, accessTokenObjectStore);
  }

  @Override
  public AccessTokenStoreHolder retrieveByRefreshToken(final String refreshToken) {
    return null;
  }

  @Override
  public AccessTokenStoreHolder remove(final String accessToken) {
    // Looking the token up first means an unknown token returns null without any removal call on
    // the store.
    final AccessTokenStoreHolder accessTokenStoreHolder = retrieveByAccessToken(accessToken);
    if (accessTokenStoreHolder != null) {
      return removeFromObjectStore(accessToken, accessTokenObjectStore);
    }
    return null;
  }

  @Override
  public void removeByRefreshToken(final String refreshToken) {
    //no refresh token support here
  }

  public void setRefreshTokenObjectStore(ObjectStore refreshTokenObjectStore) {
    //no refresh token support here
  }

  public void setAccessTokenObjectStore(ObjectStore accessTokenObjectStore) {
    this.accessTokenObjectStore = accessTokenObjectStore;
  }

  public ObjectStore getAccessTokenObjectStore() {
    return accessTokenObjectStore;
  }
}
