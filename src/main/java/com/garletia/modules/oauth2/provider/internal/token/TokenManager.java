/*
 * Issues, looks up, expires and refreshes OAuth2 access tokens against a TokenStore. Granting
 * builds a token with a new access token, a refresh token from the refresh strategy, the requested
 * scopes and the configured lifetime. It then stores that token together with the request and the
 * resource owner. Lookups and refresh exchanges judge expiry by whether the token or its refresh
 * token can still be found in the store, and they remove entries found expired. A refresh removes
 * the old entry first, then stores a token built from the old one with a new access token and an
 * exchanged refresh token.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.api.token.TokenStore;
import com.garletia.modules.oauth2.provider.api.token.generator.RefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.TokenGeneratorStrategy;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.Preconditions;

public class TokenManager {

  private final TokenStore tokenStore;
  private final TokenGeneratorStrategy tokenGeneratorStrategy;
  /**
   * Every grant and refresh calls this strategy, so it must be set for those calls to work.
   */
  private final RefreshTokenStrategy refreshTokenStrategy;
  /**
   * Lifetime given to each newly granted token, read together with the time unit below.
   */
  private final long tokenExpirationInterval;
  private final TimeUnit tokenExpirationIntervalTimeUnit;

  public TokenManager(final TokenStore tokenStore, final TokenGeneratorStrategy tokenGeneratorStrategy, final RefreshTokenStrategy refreshTokenStrategy,
                      long tokenExpirationInterval, TimeUnit tokenExpirationIntervalTimeUnit) {
    Preconditions.checkArgument(tokenStore != null, "tokenStore can't be null");
    Preconditions.checkArgument(tokenGeneratorStrategy != null, "tokenGeneratorStrategy can't be null");
    Preconditions.checkArgument(tokenExpirationIntervalTimeUnit != null, "token expiration interval time unit can't be null");
    this.tokenStore = tokenStore;
    this.tokenGeneratorStrategy = tokenGeneratorStrategy;
    this.refreshTokenStrategy = refreshTokenStrategy;
    this.tokenExpirationInterval = tokenExpirationInterval;
    this.tokenExpirationIntervalTimeUnit = tokenExpirationIntervalTimeUnit;
  }

  /**
   * Takes the client id and scopes from the request and keeps the request in the stored holder. A
   * null resource owner therefore falls back to the owner recorded on the request.
   */
  public Token grantAccessToken(final Constants.RequestGrantType grantType, final AuthorizationRequest authorizationRequest,
                                final ResourceOwnerAuthentication resourceOwnerAuthentication) {
    Preconditions.checkArgument(authorizationRequest != null, "authorizationRequest can't be null");
    return grantAccessToken(grantType, authorizationRequest, authorizationRequest.getClientId(),
                            authorizationRequest.getScopes(), resourceOwnerAuthentication);
  }

  public Token grantAccessToken(final Constants.RequestGrantType grantType, final String clientId, final Set<String> scopes,
                                final ResourceOwnerAuthentication resourceOwnerAuthentication) {
    return grantAccessToken(grantType, null, clientId, scopes, resourceOwnerAuthentication);
  }

  private Token grantAccessToken(final Constants.RequestGrantType grantType, final AuthorizationRequest authorizationRequest, final String clientId,
                                 final Set<String> scopes, final ResourceOwnerAuthentication resourceOwnerAuthentication) {
    Preconditions.checkArgument(grantType != null, "grantType can't be null");
    Preconditions.checkArgument(clientId != null && !clientId.isEmpty(), "clientId can't be empty");
    Preconditions.checkArgument(scopes != null, "scopes can't be null");
    String refreshToken = refreshTokenStrategy.generateRefreshToken();
    Token oauth2Token = new Token.Builder(clientId, tokenGeneratorStrategy.generateToken()).withRefreshToken(refreshToken).withScopes(scopes).
        withExpirationInterval(tokenExpirationInterval, tokenExpirationIntervalTimeUnit).build();
    // A non-null argument always wins over the request. For example, a null argument with a
    // request whose owner is A stores A, and with no request it stores null.
    ResourceOwnerAuthentication actualResourceOwnerAuthentication = resourceOwnerAuthentication == null && authorizationRequest != null ?
            authorizationRequest.getResourceOwnerAuthentication() : resourceOwnerAuthentication;
    tokenStore.store(new AccessTokenStoreHolder(oauth2Token, authorizationRequest, actualResourceOwnerAuthentication));
    return oauth2Token;
  }

  /**
   * Removing the old entry first makes each refresh single-use. If another exchange already
   * removed the entry, remove returns null and this call fails instead of issuing a second token.
   */
  private Token refreshAccessToken(final AccessTokenStoreHolder previousHolder) throws InvalidGrantException {
    Preconditions.checkArgument(previousHolder != null, "previousHolder can't be null");
    if (tokenStore.remove(previousHolder.getAccessToken().getAccessToken()) == null) {
      throw new InvalidGrantException("Invalid refresh token");
    }
    Token previousToken = previousHolder.getAccessToken();
    String newAccessToken = tokenGeneratorStrategy.generateToken();
    // The previous refresh token goes to the strategy, which decides the replacement.
    String newRefreshToken = refreshTokenStrategy.exchangeRefreshToken(previousToken.getRefreshToken());
    Token refreshedToken = new Token.Builder(newAccessToken, previousToken).withRefreshToken(newRefreshToken).build();
    tokenStore.store(new AccessTokenStoreHolder(refreshedToken, previousHolder));
    return refreshedToken;
  }

  /**
   * Returns the stored holder only when the token is found and not judged expired, otherwise null.
   * Blank input and unknown tokens return null without changing the store.
   */
  public AccessTokenStoreHolder getNonExpiredAccessTokenHolder(final String accessToken) {
    if (StringUtils.isBlank(accessToken)) {
      return null;
    }
    AccessTokenStoreHolder holder = tokenStore.retrieveByAccessToken(accessToken);
    if (holder == null) {
      return null;
    }
    Token token = holder.getAccessToken();
    // For a found holder, expiry here means its refresh token can no longer be found. A token
    // without a refresh token never counts as expired by this check.
    if (isTokenExpired(accessToken, holder)) {
      // Purges the entry when its refresh token is missing or gone. In both cases the caller gets
      // null.
      if (!token.hasRefreshToken() || isTokenExpired(token.getRefreshToken())) {
        tokenStore.remove(holder.getAccessToken().getAccessToken());
      }
      return null;
    }
    return holder;
  }

  /**
   * Fails with InvalidGrantException when the refresh token is unknown, judged expired, or issued
   * to a different client. A client mismatch leaves the entry in place.
   */
  public Token exchangeRefreshToken(final String refreshToken, final String clientId) throws InvalidGrantException {
    AccessTokenStoreHolder holder = tokenStore.retrieveByRefreshToken(refreshToken);
    Token currentAccessToken = holder == null ? null : holder.getAccessToken();
    // An entry whose refresh token is judged expired is removed by that refresh token before the
    // failure below.
    if (currentAccessToken != null && isTokenExpired(currentAccessToken.getRefreshToken())) {
      tokenStore.removeByRefreshToken(refreshToken);
    }
    // Compares against the stored client id, so a null clientId argument simply fails the match.
    if (currentAccessToken == null || isTokenExpired(currentAccessToken.getRefreshToken()) || !currentAccessToken.getClientId().equals(clientId)) {
      throw new InvalidGrantException("Invalid or expired refresh token");
    }
    return refreshAccessToken(holder);
  }

  /**
   * Looks the string up as an access token first, then lets the two-argument overload decide.
   */
  public boolean isTokenExpired(String token) {
    AccessTokenStoreHolder tokenHolder = tokenStore.retrieveByAccessToken(token);
    return isTokenExpired(token, tokenHolder);
  }

  /**
   * Expiry is judged only by presence in the store, never by the token's own expiration time. With
   * a holder, a missing refresh token means not expired; otherwise the refresh token is checked
   * recursively. Without a holder, the string is looked up as a refresh token and counts as
   * expired only if nothing is found. For example, a refresh token string normally has no
   * access-token holder, so it is expired exactly when retrieveByRefreshToken returns null.
   */
  public boolean isTokenExpired(String token, AccessTokenStoreHolder tokenHolder) {
    if (tokenHolder != null) {
      if (!tokenHolder.getAccessToken().hasRefreshToken()) {
        return false;
      } else {
        return isTokenExpired(tokenHolder.getAccessToken().getRefreshToken());
      }
    } else {
      tokenHolder = tokenStore.retrieveByRefreshToken(token);
      return tokenHolder == null;
    }
  }
}
