/*
 * Pairs an issued authorization code with the AuthorizationRequest it was issued for, both fixed
 * at construction, as one serializable value.
 */
package com.garletia.modules.oauth2.provider.api.code;

import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;

import java.io.Serializable;

/**
 * An authorization code and the request it was issued for.
 */
public class AuthorizationCodeStoreHolder implements Serializable {

  private static final long serialVersionUID = 2693719043917836466L;

  private final String authorizationCode;
  private final AuthorizationRequest authorizationRequest;

  /**
   * Neither argument is checked; whatever is passed, null included, is stored as given.
   */
  public AuthorizationCodeStoreHolder(final String authorizationCode, final AuthorizationRequest authorizationRequest) {
    this.authorizationCode = authorizationCode;
    this.authorizationRequest = authorizationRequest;
  }

  public String getAuthorizationCode() {
    return authorizationCode;
  }

  public AuthorizationRequest getAuthorizationRequest() {
    return authorizationRequest;
  }
}
