/*
 * Gathers, for one provider, the HTTP server, security providers, grant and token settings, the
 * client, code and token managers, scopes and rate limiter, all passed in and held by reference
 * without copies or null checks. The two support checks derive from supportedGrantTypes: a token
 * request's grant type, or an authorization response type, is allowed only when some configured
 * provider grant type lists it.
 */
package com.garletia.modules.oauth2.provider.internal.config;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationConfig;
import com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter;
import com.garletia.modules.oauth2.provider.api.token.TokenConfig;
import com.garletia.modules.oauth2.provider.internal.client.ClientManager;
import com.garletia.modules.oauth2.provider.internal.code.AuthorizationCodeManager;
import com.garletia.modules.oauth2.provider.internal.security.ResourceOwnerSecurityProvider;
import com.garletia.modules.oauth2.provider.internal.token.TokenManager;

import java.util.Set;

import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.http.api.server.HttpServer;

/**
 * The runtime configuration of one provider, as the request processors and handler generators use
 * it. Both security providers may be null when none is configured.
 */
public class OAuthConfiguration {

  private final String providerName;
  private final HttpServer httpServer;
  private final ResourceOwnerSecurityProvider resourceOwnerSecurityProvider;
  private final SecurityProvider clientSecurityProvider;
  private final TokenConfig tokenConfig;
  private final AuthorizationConfig authorizationConfig;
  private final ClientManager clientManager;
  /**
   * Issues the codes at the authorization endpoint; its consume step lets each code be used once.
   */
  private final AuthorizationCodeManager authorizationCodeManager;
  /**
   * Grants the access token that the authorization endpoint returns for the implicit grant.
   */
  private final TokenManager tokenManager;
  /**
   * Held as passed in; this class does no check between the supported and default scope sets.
   */
  private final Set<String> supportedScopes;
  private final Set<String> defaultScopes;
  /**
   * Each ProviderGrantType maps to the request grant types and the authorization response type it
   * allows; both support checks search only this set.
   */
  private final Set<Constants.ProviderGrantType> supportedGrantTypes;
  private final RateLimiter rateLimiter;

  /**
   * Two arguments share the type Set<String>, so swapping supported and default scopes would still
   * compile; keep them in this order.
   */
  public OAuthConfiguration(final String providerName, final HttpServer httpServer,
                            final ResourceOwnerSecurityProvider resourceOwnerSecurityProvider,
                            final SecurityProvider clientSecurityProvider, final TokenConfig tokenConfig,
                            final AuthorizationConfig authorizationConfig, final ClientManager clientManager,
                            final AuthorizationCodeManager authorizationCodeManager, final TokenManager tokenManager,
                            final Set<String> supportedScopes, final Set<String> defaultScopes,
                            final Set<Constants.ProviderGrantType> supportedGrantTypes, final RateLimiter rateLimiter) {
    this.providerName = providerName;
    // The server on which AuthorizationHandlerGenerator registers its endpoint.
    this.httpServer = httpServer;
    this.resourceOwnerSecurityProvider = resourceOwnerSecurityProvider;
    this.clientSecurityProvider = clientSecurityProvider;
    this.tokenConfig = tokenConfig;
    this.authorizationConfig = authorizationConfig;
    this.clientManager = clientManager;
    this.authorizationCodeManager = authorizationCodeManager;
    this.tokenManager = tokenManager;
    this.supportedScopes = supportedScopes;
    this.defaultScopes = defaultScopes;
    this.supportedGrantTypes = supportedGrantTypes;
    this.rateLimiter = rateLimiter;
  }

  /**
   * True when some supported grant type accepts the grant type at the token request, e.g.
   * refresh_token under AUTHORIZATION_CODE or RESOURCE_OWNER_PASSWORD_CREDENTIALS.
   */
  public boolean isRequestGrantTypeSupported(final Constants.RequestGrantType requestGrantType) {
    // False when no grant type is configured, since anyMatch over an empty stream is false.
    return supportedGrantTypes.stream().anyMatch(g -> g.getRequestGrantTypes().contains(requestGrantType));
  }

  /**
   * True when some supported grant type answers authorization requests with the response type.
   */
  public boolean isAuthorizationResponseTypeSupported(final Constants.ResponseType responseType) {
    // Compares enum constants by identity; an empty set gives false.
    return supportedGrantTypes.stream().anyMatch(g -> g.getAuthorizationResponseType() == responseType);
  }

  public HttpServer getHttpServer() {
    return httpServer;
  }

  public ResourceOwnerSecurityProvider getResourceOwnerSecurityProvider() {
    return resourceOwnerSecurityProvider;
  }

  public SecurityProvider getClientSecurityProvider() {
    return clientSecurityProvider;
  }

  public TokenConfig getTokenConfig() {
    return tokenConfig;
  }

  public AuthorizationConfig getAuthorizationConfig() {
    return authorizationConfig;
  }

  public ClientManager getClientManager() {
    return clientManager;
  }

  public AuthorizationCodeManager getAuthorizationCodeManager() {
    return authorizationCodeManager;
  }

  public TokenManager getTokenManager() {
    return tokenManager;
  }

  public Set<String> getSupportedScopes() {
    return supportedScopes;
  }

  public Set<String> getDefaultScopes() {
    return defaultScopes;
  }

  public RateLimiter getRateLimiter() {
    return rateLimiter;
  }
}
