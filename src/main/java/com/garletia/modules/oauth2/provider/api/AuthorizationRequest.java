/*
 * Holds one authorization request's client id, redirect URI, requested scopes and approving
 * resource owner, all fixed at construction, and is serializable like the code and token holders
 * that keep it.
 */
package com.garletia.modules.oauth2.provider.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What an authorization request asked for, and the resource owner who approved it.
 */
public class AuthorizationRequest implements Serializable {

  private static final long serialVersionUID = -6127320845318021357L;

  private final String clientId;
  private final String redirectUri;
  private final Set<String> scopes;
  private final ResourceOwnerAuthentication resourceOwnerAuthentication;

  public AuthorizationRequest(final String clientId, final String redirectUri, final Set<String> scopes,
                              final ResourceOwnerAuthentication resourceOwnerAuthentication) {
    this.clientId = clientId;
    this.redirectUri = redirectUri;
    // Copies the caller's set, so later changes to it do not reach this request; a null set throws
    // NullPointerException here.
    this.scopes = new HashSet<>(scopes);
    this.resourceOwnerAuthentication = resourceOwnerAuthentication;
  }

  public String getClientId() {
    return clientId;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public Set<String> getScopes() {
    // Returns the request's own copy, so a caller that changes it changes this request.
    return scopes;
  }

  public ResourceOwnerAuthentication getResourceOwnerAuthentication() {
    return resourceOwnerAuthentication;
  }
}
