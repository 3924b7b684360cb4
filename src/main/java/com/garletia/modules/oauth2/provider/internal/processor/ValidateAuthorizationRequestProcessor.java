/*
 * Validates an authorization request without issuing anything. Duplicated core parameters and an
 * unsupported response type are rejected first. Then client_id is required, the client is resolved
 * and its redirect URI checked. The caller gets the effective scopes paired with the client.
 */
package com.garletia.modules.oauth2.provider.internal.processor;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;

import java.util.Set;

import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.util.Pair;

public class ValidateAuthorizationRequestProcessor extends OAuth2ProviderRequestProcessor {

  public ValidateAuthorizationRequestProcessor(OAuthConfiguration configuration) {
    super(configuration);
  }

  public Pair<Set<String>, Client> process(final RequestData requestData) throws SecurityException {
    failIfParameterPresentMultipleTimes(requestData, Constants.RESPONSE_TYPE_PARAMETER, Constants.CLIENT_ID_PARAMETER,
                                        Constants.REDIRECT_URI_PARAMETER, Constants.SCOPE_PARAMETER);

    getSupportedResponseTypeOrFail(requestData);

    // client_id is mandatory; its absence is reported with a dedicated error.
    try {
      // Any failure of the mandatory check becomes INVALID_REQUEST "Missing clientId", or
      // INVALID_CLIENT_ID under the old-errors property.
      getMandatoryParameterOrFail(requestData, Constants.CLIENT_ID_PARAMETER);
    } catch (RequestProcessingException e) {
      throw RequestProcessingExceptionFactory.noClientIdException();
    }

    // Finally, if everything is ok, validate the client, redirect_uri and the scopes.
    final Client client = getKnownClientOrFail(requestData);
    // The returned URI is discarded; the call is made only so that it can fail.
    getValidRedirectionUriOrFail(client, requestData);

    Set<String> effectiveScopes = getEffectiveScopes(requestData, client);
    return new Pair<>(effectiveScopes, client);
  }
}
