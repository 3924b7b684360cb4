/*
 * Extends the access-token store with a second object store in which the same holder is also filed
 * under its refresh token. Storing writes both entries, and removal by either token clears both,
 * so lookups by access token and by refresh token stay in step. Both stores need to be set before
 * use.
 */
package com.garletia.modules.oauth2.provider.api.token;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.store.ObjectStore;

/**
 * ObjectStore backed Access & Refresh {@link ObjectStoreAccessTokenStore} implementation of a
 * {@link TokenStore}.
 * 
 */
public class ObjectStoreAccessAndRefreshTokenStore extends ObjectStoreAccessTokenStore implements TokenStore {

  public static final String REFRESH_TOKENS_PARTITION = "RefreshTokens";

  private ObjectStore refreshTokenObjectStore;

  @Override
  public void store(final AccessTokenStoreHolder accessTokenStoreHolder) {
    super.store(accessTokenStoreHolder);
    // The refresh entry is written only for a non-blank refresh token; tokens issued without one
    // live only in the access partition.
    final String refreshToken = accessTokenStoreHolder.getAccessToken().getRefreshToken();
    if (StringUtils.isNotBlank(refreshToken)) {
      putInObjectStore(refreshToken, accessTokenStoreHolder, refreshTokenObjectStore);
    }
  }

  @Override
  public AccessTokenStoreHolder retrieveByRefreshToken(final String refreshToken) {
    return getFromObjectStore(refreshToken, refreshTokenObjectStore);
  }

  @Override
  public AccessTokenStoreHolder remove(final String accessToken) {
    // The parent deletes the access entry first and returns its holder, whose refresh token then
    // locates the second entry. The result comes from the refresh store, so it is null when the
    // holder had no refresh token.
    final AccessTokenStoreHolder accessTokenStoreHolder = super.remove(accessToken);
    if (accessTokenStoreHolder != null) {
      final String refreshToken = accessTokenStoreHolder.getAccessToken().getRefreshToken();
      if (StringUtils.isNotBlank(refreshToken)) {
        return removeFromObjectStore(refreshToken, refreshTokenObjectStore);
      }
    }
    return null;
  }

  @Override
  public void removeByRefreshToken(final String refreshToken) {
    final AccessTokenStoreHolder accessTokenStoreHolder = retrieveByRefreshToken(refreshToken);
    if (accessTokenStoreHolder != null) {
      removeFromObjectStore(refreshToken, refreshTokenObjectStore);
      final String accessToken = accessTokenStoreHolder.getAccessToken().getAccessToken();
      if (StringUtils.isNotBlank(accessToken)) {
        // Removed directly through the inherited field rather than through remove, which would
        // look up the access entry again and try the refresh entry a second time.
        removeFromObjectStore(accessToken, accessTokenObjectStore);
      }
    }
  }

  @Override
  public void setRefreshTokenObjectStore(ObjectStore refreshTokenObjectStore) {
    this.refreshTokenObjectStore = refreshTokenObjectStore;
  }

  public ObjectStore getRefreshTokenObjectStore() {
    return refreshTokenObjectStore;
  }
}
