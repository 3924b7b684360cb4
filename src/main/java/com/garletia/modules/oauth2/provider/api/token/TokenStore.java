package com.garletia.modules.oauth2.provider.api.token;

/**
 * Access token storage
 */
public interface TokenStore {

  /**
   * Stores the accessTokenMappingDetails.
   *
   * @param accessTokenStoreHolder the access token to store
   */
  void store(AccessTokenStoreHolder accessTokenStoreHolder);

  /**
   * Retrieves the AccessTokenMappingDetails matching the
   * accessToken on this {@link TokenStore} instance
   *
   * @param accessToken the AccessToken to look up
   * @return an AccessToken matching the AccessToken provided
   */
  AccessTokenStoreHolder retrieveByAccessToken(String accessToken);

  /**
   * Retrieves the AccessTokenMappingDetails matching the
   * refreshToken on this {@link TokenStore} instance
   *
   * @param refreshToken the refresh token to look up
   * @return an AccessToken matching the RefreshToken provided
   */
  AccessTokenStoreHolder retrieveByRefreshToken(String refreshToken);

  /**
   * Removes the AccessTokenMappingDetails matching the AccessToken
   * provided from the {@link TokenStore} instance
   *
   * @param accessToken the AccessToken to remove
   */
  AccessTokenStoreHolder remove(String accessToken);

  /**
   * Removes the {@link AccessTokenStoreHolder} matching the RefreshToken
   * provided from the {@link TokenStore} instance
   *
   * @param refreshToken the RefreshToken to remove
   */
  void removeByRefreshToken(String refreshToken);

}
