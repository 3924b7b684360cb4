/*
 * Handles token endpoint requests. It resolves the grant type, identifies the client and checks
 * its credentials if it is confidential, then checks that the client may use that grant. It then
 * dispatches to one handler per grant, which asks the configured token manager for a token and
 * writes it as a JSON body. Errors are also written as JSON with HTML-escaped values and are never
 * redirected. An INVALID_CLIENT error becomes a 401 with a Basic challenge when an Authorization
 * value was sent.
 */
package com.garletia.modules.oauth2.provider.internal.processor;

import com.google.gson.Gson;
import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStoreHolder;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

public class TokenRequestProcessor extends OAuth2ProviderRequestProcessor {

  /**
   * Named null, passed to the token manager by the authorization code and client credentials
   * grants, where no resource owner was authenticated.
   */
  private static final ResourceOwnerAuthentication NO_RESOURCE_OWNER_AUTHENTICATION = null;

  public TokenRequestProcessor(final OAuthConfiguration configuration) {
    super(configuration);
  }

  public void processRequest(final RequestData requestData, HttpResponseBuilder httpResponseBuilder)
      throws SecurityException {

    // The grant type is resolved before the client is looked up, so a failure here is reported
    // ahead of any client error.
    final Constants.RequestGrantType grantType = getSupportedRequestGrantTypeOrFail(requestData);

    // First step, validate client that is always required on token requests.
    final Client client = getKnownClientOrFail(requestData);
    // Public clients skip the secret check here. A confidential client with bad credentials gets
    // INVALID_CLIENT with the description "Invalid credentials".
    if (client.getType() == ClientType.CONFIDENTIAL
        && !validateClientCredentials(client, requestData)) {
      throw RequestProcessingExceptionFactory.wrongClientSecretException();
    }

    // A known, authenticated client that is not allowed this grant gets UNSUPPORTED_GRANT_TYPE,
    // and the description names the grant.
    if (!client.isGrantTypeAuthorized(grantType)) {
      throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_GRANT_TYPE,
                                           "Client does not support grant type: " + grantType);
    }

    // Now, do actual grant type processing
    if (grantType == Constants.RequestGrantType.AUTHORIZATION_CODE) {
      processAuthorizationCodeRequest(grantType, client, requestData, httpResponseBuilder);
    } else if (grantType == Constants.RequestGrantType.REFRESH_TOKEN) {
      processRefreshTokenRequest(grantType, client, requestData, httpResponseBuilder);
    } else if (grantType == Constants.RequestGrantType.PASSWORD) {
      processPasswordRequest(grantType, client, requestData, httpResponseBuilder);
    } else if (grantType == Constants.RequestGrantType.CLIENT_CREDENTIALS) {
      processClientCredentialsRequest(grantType, client, requestData, httpResponseBuilder);
    } else {
      // Reached for any grant type value other than the four handled above.
      throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_GRANT_TYPE,
                                           "Unsupported grant type: " + grantType);
    }
  }

  @Override
  protected RequestProcessingException convertToRequestProcessingException(Exception e) {
    // An unknown client is reported as a client error.
    if (e instanceof NoSuchClientException) {
      // The factory gives INVALID_CLIENT, or UNAUTHORIZED_CLIENT when the old-errors system
      // property is "true" at class load.
      return RequestProcessingExceptionFactory.unkownClientIdException();
    }
    return super.convertToRequestProcessingException(e);
  }

  private void processAuthorizationCodeRequest(final Constants.RequestGrantType grantType,
                                               final Client client,
                                               final RequestData requestData,
                                               final HttpResponseBuilder httpResponseBuilder)
      throws SecurityException {

    final String authorizationCode = getMandatoryParameterOrFail(requestData, Constants.CODE_PARAMETER);
    final String redirectUri =
        getMandatoryParameterOrFail(requestData, Constants.REDIRECT_URI_PARAMETER);

    // The code is consumed before the client and redirect_uri checks below, so a request that then
    // fails those checks has still passed it to consumeAuthorizationCode.
    final AuthorizationCodeStoreHolder authorizationCodeStoreHolder =
        configuration.getAuthorizationCodeManager().consumeAuthorizationCode(authorizationCode);
    final AuthorizationRequest pendingAuthorizationRequest =
        authorizationCodeStoreHolder.getAuthorizationRequest();

    if (!pendingAuthorizationRequest.getClientId().equals(client.getClientId())) {
      // The authorization code was issued to a different client.
      throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_CLIENT_ID);
    }

    // trimToNull ignores surrounding whitespace and treats blank as absent, so " cb " matches a
    // stored "cb", and a blank stored URI only matches a blank one here.
    if (!StringUtils.equals(StringUtils.trimToNull(redirectUri),
                            StringUtils.trimToNull(pendingAuthorizationRequest.getRedirectUri()))) {
      throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REDIRECTION_URI);
    }

    // The token comes from the stored authorization request, not from parameters of this request.
    final Token accessToken =
        configuration.getTokenManager().grantAccessToken(grantType,
                                                         pendingAuthorizationRequest,
                                                         NO_RESOURCE_OWNER_AUTHENTICATION);
    respondToken(accessToken, httpResponseBuilder);
  }

  private void processRefreshTokenRequest(final Constants.RequestGrantType grantType,
                                          final Client client,
                                          final RequestData requestData,
                                          final HttpResponseBuilder httpResponseBuilder)
      throws SecurityException {
    final String refreshToken = getMandatoryParameterOrFail(requestData, Constants.REFRESH_TOKEN_PARAMETER);
    final Set<String> effectiveScopes = getEffectiveScopes(requestData, client);

    final Token accessToken =
        configuration.getTokenManager().exchangeRefreshToken(refreshToken, client.getClientId());

    // Requested scopes must be a subset of the exchanged token's scopes. For example, {read}
    // against {read, write} passes, while {admin} fails. An empty request accepts the token as it
    // is. On failure the refresh token has already been exchanged.
    if (CollectionUtils.isNotEmpty(effectiveScopes)
        && !CollectionUtils.isSubCollection(effectiveScopes, accessToken.getScopes())) {
      throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_SCOPE,
                                           "Scope doesn't match originally granted scope");
    }

    respondToken(accessToken, httpResponseBuilder);
  }

  private void processPasswordRequest(final Constants.RequestGrantType grantType,
                                      final Client client,
                                      final RequestData requestData,
                                      final HttpResponseBuilder httpResponseBuilder)
      throws SecurityException {
    // The left value is the success flag. The right value is the authentication handed to the
    // token manager. A failure gives ACCESS_DENIED with no description.
    final Pair<Boolean, ResourceOwnerAuthentication> resourceOwnerAuthenticationResult =
        validateResourceOwnerCredentials(client, requestData);
    if (!resourceOwnerAuthenticationResult.getLeft()) {
      throw new RequestProcessingException(RequestProcessingException.ErrorType.ACCESS_DENIED);
    }

    final Set<String> effectiveScopes = getEffectiveScopes(requestData, client);

    // Passes RequestGrantType.TOKEN rather than this method's grantType argument, as the client
    // credentials grant also does.
    final Token accessToken =
        configuration.getTokenManager()
            .grantAccessToken(Constants.RequestGrantType.TOKEN,
                              client.getClientId(),
                              effectiveScopes,
                              resourceOwnerAuthenticationResult.getRight());
    respondToken(accessToken, httpResponseBuilder);
  }

  private void processClientCredentialsRequest(final Constants.RequestGrantType grantType,
                                               final Client client,
                                               final RequestData requestData,
                                               final HttpResponseBuilder httpResponseBuilder)
      throws SecurityException {
    // Public clients are refused with UNAUTHORIZED_CLIENT. The credential check below repeats the
    // one that processRequest already makes for confidential clients.
    if (client.getType() != ClientType.CONFIDENTIAL) {
      throw new RequestProcessingException(RequestProcessingException.ErrorType.UNAUTHORIZED_CLIENT,
                                           "Client is not confidential!");
    }

    if (!validateClientCredentials(client, requestData)) {
      throw RequestProcessingExceptionFactory.wrongClientSecretException();
    }

    final Set<String> effectiveScopes = getEffectiveScopes(requestData, client);

    final Token accessToken =
        configuration.getTokenManager()
            .grantAccessToken(Constants.RequestGrantType.TOKEN, client.getClientId(), effectiveScopes,
                              NO_RESOURCE_OWNER_AUTHENTICATION);
    respondToken(accessToken, httpResponseBuilder);
  }

  /**
   * expires_in comes from the configured TTL, not from the token. scope is added only when the
   * token has scopes, and refresh_token only when it is non-blank. Values here are not
   * HTML-escaped, unlike error payloads.
   */
  private void respondToken(final Token accessToken, final HttpResponseBuilder httpResponseBuilder) {
    Map<String, Object> response = new HashMap<>();
    response.put(Constants.ACCESS_TOKEN_PARAMETER, accessToken.getAccessToken());
    response.put(Constants.TOKEN_TYPE_PARAMETER, accessToken.getType());
    response.put(Constants.EXPIRES_IN_PARAMETER, configuration.getTokenConfig().getTokenTtlInSeconds());

    if (CollectionUtils.isNotEmpty(accessToken.getScopes())) {
      response.put(Constants.SCOPE_PARAMETER, Utils.stringifyScopes(accessToken.getScopes()));
    }

    if (StringUtils.isNotBlank(accessToken.getRefreshToken())) {
      response.put(Constants.REFRESH_TOKEN_PARAMETER, accessToken.getRefreshToken());
    }
    httpResponseBuilder.addHeader("Content-Type", MediaType.APPLICATION_JSON.toRfcString());
    httpResponseBuilder.entity(new ByteArrayHttpEntity(new Gson().toJson(response).getBytes()));
  }

  @Override
  protected void handleException(final RequestProcessingException exception,
                                 final RequestData requestData,
                                 final HttpResponseBuilder httpResponseBuilder) {
    // The base response is built first. Only then, for INVALID_CLIENT with a non-blank
    // Authorization value, are the status and header overwritten to 401 with a Basic challenge.
    super.handleException(exception, requestData, httpResponseBuilder);
    if (StringUtils.isNotBlank(getOptionalParameter(requestData, "Authorization"))
        && exception.getErrorType() == RequestProcessingException.ErrorType.INVALID_CLIENT) {
      httpResponseBuilder.statusCode(HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode());
      httpResponseBuilder.addHeader("WWW-Authenticate",
                                    "Basic realm=\"OAuth2 Client Realm\"");
    }
  }

  @Override
  protected boolean isRedirectingForError(final RequestProcessingException.ErrorType errorType, final String redirectUri) {
    // Token endpoint errors are never redirected.
    return false;
  }

  @Override
  protected void setResponsePayload(HttpResponseBuilder responseBuilder, String encoding, String... parameters) {
    responseBuilder.addHeader("Content-Type", MediaType.APPLICATION_JSON.toRfcString());
    responseBuilder.entity(new ByteArrayHttpEntity(new Gson().toJson(keyValuePairsToMap((Object[]) parameters)).getBytes()));
  }

  @Override
  protected Map<String, Object> keyValuePairsToMap(final Object... parameters) {
    // An odd count fails the precondition. A pair with a null value is dropped, so ("error",
    // "invalid_grant", "error_description", null) gives {"error":"invalid_grant"}. Keys and values
    // are cast to String, so any other type throws ClassCastException.
    Preconditions.checkArgument(parameters.length % 2 == 0, "need an even number of (param name, param value) string pairs");
    Map<String, Object> result = new HashMap<>();
    for (int i = 0; i < parameters.length; i += 2) {
      final Object value = parameters[i + 1];
      if (value != null) {
        final String key = (String) parameters[i];
        // Values are HTML-escaped, so for example & becomes &amp; in the JSON.
        result.put(key, StringEscapeUtils.escapeHtml4((String) value));
      }
    }

    return result;
  }
}
