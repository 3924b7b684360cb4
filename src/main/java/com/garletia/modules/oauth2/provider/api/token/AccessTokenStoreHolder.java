package com.garletia.modules.oauth2.provider.api.token;

import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;

import java.io.Serializable;

/**
 * A granted token with the authorization request and the resource owner it was granted for; both
 * may be null.
 */
public class AccessTokenStoreHolder implements Serializable {

  private static final long serialVersionUID = 5280426795124932173L;

  /**
   * Stored as a whole, so the token, the request and the owner have to be serializable.
   */
  private final Token accessToken;
  private final AuthorizationRequest authorizationRequest;
  private final ResourceOwnerAuthentication resourceOwnerAuthentication;

  public AccessTokenStoreHolder(final Token accessToken, final AuthorizationRequest authorizationRequest,
                                final ResourceOwnerAuthentication resourceOwnerAuthentication) {
    this.accessToken = accessToken;
    this.authorizationRequest = authorizationRequest;
    this.resourceOwnerAuthentication = resourceOwnerAuthentication;
  }

  /**
   * A refreshed token keeps the request and owner of the holder it replaces.
   */
  public AccessTokenStoreHolder(final Token accessToken, final AccessTokenStoreHolder previous) {
    // The previous holder must not be null. The new token is bound to the same request and owner,
    // even when these are null.
    this(accessToken, previous.getAuthorizationRequest(), previous.getResourceOwnerAuthentication());
  }

  public Token getAccessToken() {
    return accessToken;
  }

  public AuthorizationRequest getAuthorizationRequest() {
    return authorizationRequest;
  }

  public ResourceOwnerAuthentication getResourceOwnerAuthentication() {
    return resourceOwnerAuthentication;
  }
}
