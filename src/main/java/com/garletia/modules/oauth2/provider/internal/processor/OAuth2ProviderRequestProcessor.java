/*
 * Runs one OAuth2 provider HTTP request and turns any failure into an error response. process
 * wraps the request in a RequestData and hands it to an OAuth2ProviderProcessor, which uses the
 * protected helpers here to read parameters, check response and grant types against the
 * configuration, authenticate clients and resource owners, and build redirect URIs. Any exception
 * is mapped to a RequestProcessingException. handleException then writes a 500, a 429, a 302
 * redirect carrying the error, or a 400 with a form-urlencoded body. The only shared state is the
 * configuration, which supplies the client manager, rate limiter, security providers, and
 * supported types and scopes.
 */
package com.garletia.modules.oauth2.provider.internal.processor;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter;
import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;
import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;
import com.garletia.modules.oauth2.provider.internal.token.InvalidGrantException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.security.Credentials;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.HttpHeaders;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.utils.HttpEncoderDecoderUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2ProviderRequestProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2ProviderRequestProcessor.class);

    /**
     * Read by every validation helper and by subclasses; it is set once in the constructor and
     * never replaced here.
     */
    protected OAuthConfiguration configuration;

    public OAuth2ProviderRequestProcessor(final OAuthConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Final, so every request gets the same error handling. If building RequestData fails,
     * requestData is still null when handleException runs. A RequestProcessingException is passed
     * through unchanged; any other exception goes through convertToRequestProcessingException
     * first.
     */
    public final void process(final HttpRequestContext httpRequestContext,
                              HttpResponseBuilder httpResponseBuilder,
                              OAuth2ProviderProcessor oAuth2ProviderProcessor) {

        RequestData requestData = null;
        try {
            requestData = new RequestData(httpRequestContext);
            oAuth2ProviderProcessor.process(requestData, httpResponseBuilder);
        } catch (RequestProcessingException rpe) {
            handleException(rpe, requestData, httpResponseBuilder);
        } catch (Exception e) {
            handleException(convertToRequestProcessingException(e), requestData, httpResponseBuilder);
        }
    }




    /**
     * The order of the checks matters. The three instanceof tests match only e itself.
     * throwableOfType then searches e and its cause chain, subclasses included, so a wrapped
     * RequestProcessingException is reused as is. Next, an IllegalArgumentException anywhere in
     * the chain becomes INVALID_REQUEST with its own message; for example, a runtime exception
     * caused by IllegalArgumentException("bad scope") yields INVALID_REQUEST "bad scope". Anything
     * else becomes SERVER_ERROR.
     */
    protected RequestProcessingException convertToRequestProcessingException(final Exception e) {

        if (e instanceof InvalidGrantException) {
            return new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_GRANT, e.getMessage());
        }
        if (e instanceof NoSuchClientException) {
            return new RequestProcessingException(RequestProcessingException.ErrorType.UNAUTHORIZED_CLIENT, "Invalid client");
        }
        if (e instanceof RateLimitExceededException) {
            return new RequestProcessingException(RequestProcessingException.ErrorType.RATE_LIMIT_EXCEEDED);
        }
        RequestProcessingException requestProcessingException = ExceptionUtils.throwableOfType(e, RequestProcessingException.class);
        if (requestProcessingException != null) {
            return requestProcessingException;
        }
        Throwable illegalArgumentException = ExceptionUtils.throwableOfType(e, IllegalArgumentException.class);
        if (illegalArgumentException != null) {
            return new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REQUEST, illegalArgumentException.getMessage());
        }
        return new RequestProcessingException(RequestProcessingException.ErrorType.SERVER_ERROR, e);

    }

    /**
     * SERVER_ERROR and RATE_LIMIT_EXCEEDED return early and never redirect. Every other error type
     * redirects only if the type allows it, a redirect_uri was sent, and that URI is registered
     * for the client authenticated from this request; otherwise the response is a 400 with the
     * same parameters in the body.
     */
    protected void handleException(final RequestProcessingException exception,
                                   final RequestData requestData,
                                   HttpResponseBuilder httpResponseBuilder) {

        if (exception.getErrorType() == RequestProcessingException.ErrorType.SERVER_ERROR) {
            LOGGER.error("Unexpected exception", exception);
            // The body carries only the error code, never the exception message, so internal
            // details stay in the log.
            httpResponseBuilder.statusCode(HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode());
            httpResponseBuilder.reasonPhrase("SERVER ERROR");
            setResponsePayload(httpResponseBuilder,
                    Utils.resolveMessageEncoding(requestData).name(),
                    Constants.ERROR_PARAMETER,
                    RequestProcessingException.ErrorType.SERVER_ERROR.getErrorCode());
            return;
        }
        if (exception.getErrorType() ==  RequestProcessingException.ErrorType.RATE_LIMIT_EXCEEDED) {
            httpResponseBuilder.statusCode(HttpConstants.HttpStatus.TOO_MANY_REQUESTS.getStatusCode());
            httpResponseBuilder.entity(new EmptyHttpEntity());
            return;
        }

        // Alternating name/value pairs; a blank exception message drops error_description entirely
        // in buildEncodedParameters.
        String[] parameters = { Constants.ERROR_PARAMETER, exception.getErrorType().getErrorCode(),
                Constants.ERROR_DESCRIPTION_PARAMETER, exception.getMessage() };
        // This is the raw, unvalidated value from body, query or header; isRegisteredRedirectUri
        // checks it before it is used.
        String redirectUri = getParameterFromBodyOrQuery(requestData, Constants.REDIRECT_URI_PARAMETER);

        boolean redirectedForError = false;
        if (isRedirectingForError(exception.getErrorType(), redirectUri)
                && isRegisteredRedirectUri(requestData, redirectUri)) {
            try {
                // this call is intended to force RequestProcessingException to be thrown if 'response_type' is invalid
                // it is done here so that it all other cases the response does redirect with "error=..."
                try {
                    getSupportedResponseTypeOrFail(requestData);
                } catch (RequestProcessingException e) {
                    // do nothing
                }

                // If the response type cannot be resolved, the parameters go into the query. An
                // unparsable redirect URI throws INVALID_REDIRECTION_URI, which the catch below
                // turns into the 400 path.
                String actualRedirectUri = buildErrorResponseRedirectUri(redirectUri, requestData, parameters);
                setRedirectResponse(httpResponseBuilder, actualRedirectUri);
                redirectedForError = true;
            } catch (RequestProcessingException e) {
                // in this case we cannot redirect due to invalid backchannel redirect address
                // do nothing, error is returned on response below
            }
        }
        // Reached both when no redirect was attempted and when building the redirect URI failed.
        if (!redirectedForError) {
            httpResponseBuilder.statusCode(HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode());
            setResponsePayload(httpResponseBuilder, Utils.resolveMessageEncoding(requestData).name(), parameters);
        }
    }

    /**
     * Both conditions are needed: an error type that allows redirects but has a blank redirect_uri
     * falls back to a 400 body.
     */
    protected boolean isRedirectingForError(final RequestProcessingException.ErrorType errorType, final String redirectUri) {
        return errorType.isDoRedirect() && StringUtils.isNotBlank(redirectUri);
    }

    /**
     * Any failure while identifying the client, such as missing or duplicate credentials, a bad
     * Authorization header or an unknown client, yields false, so the error is sent in the body
     * instead of to an unverified URI.
     */
    private boolean isRegisteredRedirectUri(final RequestData requestData, final String redirectUri) {
        try {
            Client client = getKnownClientOrFail(requestData);
            return client != null && client.isValidRedirectUri(redirectUri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The body is name=value pairs joined by '&' with URL-encoded values; pairs with blank values
     * are left out.
     */
    protected void setResponsePayload(HttpResponseBuilder responseBuilder, final String encoding, final String... parameters) {
        responseBuilder.entity(new ByteArrayHttpEntity(buildEncodedParameters(encoding, parameters).getBytes()));
        responseBuilder.addHeader("Content-Type", HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.toRfcString());
    }

    /**
     * Only the status and headers are set; no entity is attached for the redirect.
     */
    protected void setRedirectResponse(final HttpResponseBuilder httpResponseBuilder, final String actualRedirectUri) {
        httpResponseBuilder.statusCode(HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());
        httpResponseBuilder.addHeader("Content-Type", HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.toRfcString());
        httpResponseBuilder.addHeader("Location", actualRedirectUri);
    }

    /**
     * First tries to place the parameters according to the request's response type. If
     * response_type is missing or unsupported, it retries with the parameters in the query, so an
     * error redirect is still possible. An invalid redirect URI still propagates from the retry.
     */
    protected String buildErrorResponseRedirectUri(String redirectUri, RequestData requestData, String... parameters) throws RequestProcessingException {
        try {
            return buildRedirectUri(redirectUri, requestData, parameters);
        } catch (RequestProcessingException e) {
            return buildRedirectUri(redirectUri, requestData, false, parameters);
        }
    }

    /**
     * TOKEN responses put their parameters in the fragment; every other response type puts them in
     * the query.
     */
    protected String buildRedirectUri(final String redirectUri, final RequestData requestData, final String... parameters) throws RequestProcessingException {
        Constants.ResponseType responseType = getSupportedResponseTypeOrFail(requestData);
        boolean parametersInFragment = responseType == Constants.ResponseType.TOKEN;
        return buildRedirectUri(redirectUri, requestData, parametersInFragment, parameters);
    }

    /**
     * A non-blank state parameter from the request is appended after the given pairs, so it is
     * echoed back on both success and error redirects.
     */
    private String buildRedirectUri(final String redirectUri, final RequestData requestData,
                                    boolean parametersInFragment, final String... parameters) throws RequestProcessingException {
        String state = getOptionalParameter(requestData, Constants.STATE_PARAMETER);
        String encoding = Utils.resolveMessageEncoding(requestData).name();
        if (StringUtils.isNotBlank(state)) {
            return buildRedirectUri(redirectUri, encoding, parametersInFragment, ArrayUtils.addAll(parameters, Constants.STATE_PARAMETER, state));
        }
        return buildRedirectUri(redirectUri, encoding, parametersInFragment, parameters);
    }

    public String buildRedirectUri(final String redirectUri, final String encoding, final boolean parametersInFragment, final String... parameters) throws RequestProcessingException {
        String encodedParameters = buildEncodedParameters(encoding, parameters);
        URI uri = newURI(redirectUri);
        String noFragmentRedirectUri = stripFragment(uri);
        if (StringUtils.isBlank(encodedParameters)) {
            return noFragmentRedirectUri;
        }
        // token responses carry their parameters in the fragment
        String parametersSeparator = parametersInFragment ? "#"
                : (hasQuery(uri) ? "&" : "?");
        return noFragmentRedirectUri + parametersSeparator + encodedParameters;
    }

    /**
     * A blank query counts as no query, so '?' is used as the separator instead of '&'.
     */
    private boolean hasQuery(final URI uri) {
        return StringUtils.isNotBlank(uri.getQuery());
    }

    /**
     * Takes alternating name/value arguments; an odd count fails the precondition. Pairs with a
     * null value are skipped, but blank strings are kept, unlike in buildEncodedParameters. Each
     * name is cast to String, and a repeated name keeps its last value.
     */
    protected Map<String, Object> keyValuePairsToMap(final Object... parameters) {
        Preconditions.checkArgument(parameters.length % 2 == 0, "need an even number of (param name, param value) string pairs");
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < parameters.length; i+=2) {
            Object value = parameters[i+1];
            if (value != null) {
                String key = (String)parameters[i];
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Names are appended as given; only values are URL-encoded. Example: ("error",
     * "invalid_request", "error_description", "Missing mandatory parameter: x") gives
     * "error=invalid_request&error_description=Missing+mandatory+parameter%3A+x". A pair with a
     * blank value is dropped, name included.
     */
    private String buildEncodedParameters(final String encoding, final String... parameters) {
        Preconditions.checkArgument(parameters.length % 2 == 0, "need an even number of (param name, param value) string pairs");
        StringBuilder parametersBuilder = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            String name = parameters[i];
            String value = parameters[i+1];
            if (StringUtils.isNotBlank(value)) {
                if (parametersBuilder.length() > 0) {
                    parametersBuilder.append('&');
                }
                parametersBuilder.append(name).append('=').append(urlEncode(value, encoding));
            }
        }
        return parametersBuilder.toString();
    }

    /**
     * A blank value counts as missing. The error type comes from the parameter name when ErrorType
     * maps it, otherwise INVALID_REQUEST.
     */
    protected String getMandatoryParameterOrFail(final RequestData requestData, final String parameterName) throws RequestProcessingException {
        String parameterValue = getOptionalParameter(requestData, parameterName);
        if (StringUtils.isBlank(parameterValue)) {
            RequestProcessingException.ErrorType errorType = RequestProcessingException.ErrorType.findByParameterName(parameterName);
            if (errorType == null) {
                errorType = RequestProcessingException.ErrorType.INVALID_REQUEST;
            }
            throw new RequestProcessingException(errorType, "Missing mandatory parameter: " + parameterName);
        }
        return parameterValue;
    }

    /**
     * Never returns a blank string: the value is either stripped text or null.
     */
    protected String getOptionalParameter(final RequestData requestData, final String parameterName) {
        String parameterValue = getParameterFromBodyOrQuery(requestData, parameterName);
        if (StringUtils.isBlank(parameterValue)) {
            return null;
        }
        return parameterValue;
    }

    /**
     * A missing response_type fails in getMandatoryParameterOrFail. An unknown name, signalled by
     * valueOfIgnoreCase throwing IllegalArgumentException, and a known but unconfigured type both
     * produce UNSUPPORTED_RESPONSE_TYPE with the same message.
     */
    protected Constants.ResponseType getSupportedResponseTypeOrFail(final RequestData requestData) throws RequestProcessingException {
        String responseTypeString = getMandatoryParameterOrFail(requestData, Constants.RESPONSE_TYPE_PARAMETER);
        try {
            Constants.ResponseType responseType = Constants.ResponseType.valueOfIgnoreCase(responseTypeString);

            if (!configuration.isAuthorizationResponseTypeSupported(responseType)) {
                throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_RESPONSE_TYPE, buildUnsupportedResponseTypeErrorMessage(responseTypeString));
            }

            return responseType;
        } catch (IllegalArgumentException iae) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_RESPONSE_TYPE, buildUnsupportedResponseTypeErrorMessage(responseTypeString));
        }
    }

    private String buildUnsupportedResponseTypeErrorMessage(final String responseTypeString) {
        return "Response type '" + responseTypeString + "' is not supported";
    }

    /**
     * Same pattern as getSupportedResponseTypeOrFail: a missing grant_type fails as mandatory, and
     * an unknown or unconfigured value gives UNSUPPORTED_GRANT_TYPE.
     */
    protected Constants.RequestGrantType getSupportedRequestGrantTypeOrFail(final RequestData requestData) throws RequestProcessingException {
        String grantType = getMandatoryParameterOrFail(requestData, Constants.GRANT_TYPE_PARAMETER);

        try {
            Constants.RequestGrantType requestGrantType = Constants.RequestGrantType.valueOfIgnoreCase(grantType);
            if (!configuration.isRequestGrantTypeSupported(requestGrantType)) {
                throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_GRANT_TYPE, buildUnsupportedRequestGrantTypeErrorMessage(grantType));
            }
            return requestGrantType;
        } catch (IllegalArgumentException iae) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.UNSUPPORTED_GRANT_TYPE, buildUnsupportedRequestGrantTypeErrorMessage(grantType));
        }
    }

    private String buildUnsupportedRequestGrantTypeErrorMessage(final String grantType) {
        return "Grant type '" + grantType + "' is not supported";
    }

    /**
     * Looks the client up by the id and secret that extractClientCredentials resolves, so its
     * rules on duplicate or missing authentication apply here too. Lookup failures propagate to
     * the caller.
     */
    protected Client getKnownClientOrFail(final RequestData requestData) throws org.mule.runtime.api.security.SecurityException {
        ClientSecretCredentials credentials = extractClientCredentials(requestData);
        return configuration.getClientManager().getClient(credentials.getClientId(), credentials.getClientSecret());
    }

    /**
     * A missing redirect_uri fails as a mandatory parameter. Whether the URI matches is decided
     * entirely by client.isValidRedirectUri.
     */
    protected String getValidRedirectionUriOrFail(final Client client, final RequestData requestData) throws RequestProcessingException {

        final String redirectUri = getMandatoryParameterOrFail(requestData, Constants.REDIRECT_URI_PARAMETER);
        if (!client.isValidRedirectUri(redirectUri)) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REDIRECTION_URI);
        }
        return redirectUri;
    }

    /**
     * Looks in three places in order, using the first non-blank value. The form body is consulted
     * only when Content-Type contains application/x-www-form-urlencoded, and its keys are matched
     * case-insensitively. Query parameters are looked up by exact name. Last comes a request
     * header of the same name, matched case-insensitively. The body is decoded again on every
     * call, and the result is stripped, with blank returned as null.
     */
    private String getParameterFromBodyOrQuery(final RequestData requestData, final String parameterName) {
        String parameterValue = null;
        List<String> parameterRawValue = null;
        String requestContentType = requestData.getContext().getRequest().getHeaderValueIgnoreCase("Content-Type");
        if (requestContentType != null && requestContentType.contains(HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.withoutParameters().toRfcString())) {
            Map<String,String> parameters = HttpEncoderDecoderUtils.decodeUrlEncodedBody(requestData.getContent(), Utils.resolveMessageEncoding(requestData));
            parameterRawValue = parameters.entrySet().stream().filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), parameterName)).map(entry -> entry.getValue()).collect(Collectors.toList());
            // Several matching body entries collapse into one space-joined string through
            // getSingleParameterValue.
            if (!parameterRawValue.isEmpty()) {
                parameterValue = getSingleParameterValue(parameterRawValue);
            }
        }
        if (StringUtils.isBlank(parameterValue)) {
            parameterValue = getSingleParameterValue(requestData.getContext().getRequest().getQueryParams().getAll(parameterName));
        }
        if (StringUtils.isBlank(parameterValue)) {
            parameterValue = requestData.getContext().getRequest().getHeaderValueIgnoreCase(parameterName);
        }
        return StringUtils.stripToNull(parameterValue);
    }

    /**
     * Converts null, a String, a List, an array or any other object into one string. Collection
     * values are deduplicated through a HashSet before joining with spaces, so ["a","b","a"]
     * becomes "a b" or "b a"; the order is not defined.
     */
    private String getSingleParameterValue(final Object values) {
        if (values == null) {
            return null;
        }
        if (values instanceof String) {
            return (String) values;
        }
        if (values instanceof List) {
            return StringUtils.join(new HashSet<String>((List) values), ' ');
        }
        if (values.getClass().isArray()) {
            return StringUtils.join(new HashSet<Object>(Arrays.asList((Object[]) values)), ' ');
        }
        return values.toString();
    }

    /**
     * An unknown encoding name becomes an unchecked MuleRuntimeException, not a
     * RequestProcessingException, so the caller ends up in the SERVER_ERROR branch.
     */
    private String urlEncode(final String value, final String encoding) {
        try {
            return URLEncoder.encode(value, encoding);
        } catch (UnsupportedEncodingException uee) {
            throw new MuleRuntimeException(uee);
        }
    }

    private String urlDecode(final String value, final String encoding) {
        try {
            return URLDecoder.decode(value, encoding);
        } catch (UnsupportedEncodingException uee) {
            throw new MuleRuntimeException(uee);
        }
    }

    /**
     * A syntax error is reported as INVALID_REDIRECTION_URI so callers can tell a bad redirect
     * target from other failures.
     */
    private URI newURI(final String uri) throws RequestProcessingException {
        try {
            return new URI(uri);
        } catch (URISyntaxException urie) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REDIRECTION_URI, urie.getMessage());
        }
    }

    private String stripFragment(final URI uri) {
        String fragment = uri.getFragment();
        if (StringUtils.isNotBlank(fragment)) {
            return StringUtils.substringBefore(uri.toString(), "#" + fragment);
        }
        return uri.toString();
    }

    /**
     * The username is mandatory. A missing password becomes an empty char array, not null.
     */
    protected Credentials extractResourceOwnerCredentials(final RequestData requestData) throws RequestProcessingException {
        String username = getMandatoryParameterOrFail(requestData, Constants.USERNAME_PARAMETER);
        String password = StringUtils.stripToEmpty(getOptionalParameter(requestData, Constants.PASSWORD_PARAMETER));
        return new DefaultMuleCredentials(username, password.toCharArray());
    }

    /**
     * client_id and client_secret may come from body, query or headers, or an Authorization value
     * may be sent. Having neither client_id nor Authorization is rejected. A client_secret
     * together with Authorization is rejected as multiple authentications. When Authorization is
     * present, it overrides any client_id parameter. A missing secret becomes an empty char array.
     */
    protected ClientSecretCredentials extractClientCredentials(final RequestData requestData) throws RequestProcessingException {
        String clientId = getOptionalParameter(requestData, Constants.CLIENT_ID_PARAMETER);
        String clientSecret = StringUtils.stripToEmpty(getOptionalParameter(requestData, Constants.CLIENT_SECRET_PARAMETER));
        String basicAuthHeader = getOptionalParameter(requestData, "Authorization");
        if (StringUtils.isBlank(basicAuthHeader)) {
            // getOptionalParameter already checks headers last, so this second read matters only
            // when that lookup returned nothing.
            basicAuthHeader = requestData.getContext().getRequest().getHeaderValueIgnoreCase("Authorization");
        }

        if (StringUtils.isBlank(clientId) && StringUtils.isBlank(basicAuthHeader)) {
            throw RequestProcessingExceptionFactory.noClientAuthenticationException();
        }

        if (StringUtils.isNotBlank(clientSecret) && StringUtils.isNotBlank(basicAuthHeader)) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REQUEST, "Multiple client authentications found");
        }

        if (StringUtils.isBlank(basicAuthHeader)) {
            // client ID and client Secret are in the query/body
            return new ClientSecretCredentials(clientId, clientSecret.toCharArray());
        }

        // get the client id & client secret from the 'Authorization' header
        Pair<String, String> idAndSecret = getBasicAuthClientIdAndSecret(requestData, basicAuthHeader);

        // Only the id must be non-blank; a header without ':' gives an empty secret.
        clientId = idAndSecret.getLeft();
        clientSecret = idAndSecret.getRight();
        if (StringUtils.isBlank(clientId)) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REQUEST, "Invalid 'Authorization' header");
        }

        return new ClientSecretCredentials(clientId, clientSecret.toCharArray());
    }

    /**
     * Decodes the Basic credentials, splits them at the first ':', and URL-decodes both halves;
     * the secret is also stripped. Example: decoded text "app%3A1:s3cret" gives id "app:1" and
     * secret "s3cret".
     */
    private Pair<String, String> getBasicAuthClientIdAndSecret(final RequestData requestData, final String basicAuthHeader) {
        String decodedBasicAuthHeader = Utils.extractCredentialsFromAuthorizationHeader(basicAuthHeader,
                Constants.HTTP_AUTHORIZATION_SCHEME_BASIC, Utils.resolveMessageEncoding(requestData).name());
        String clientId = Utils.urlDecode(StringUtils.substringBefore(decodedBasicAuthHeader, ":"));
        String clientSecret = StringUtils.stripToEmpty(Utils.urlDecode(StringUtils.substringAfter(decodedBasicAuthHeader, ":")));
        return Pair.of(clientId, clientSecret);
    }

    /**
     * The requested scope string is split on spaces. A client with no scopes of its own falls back
     * to the configured default scopes, when there are any, before Utils reconciles requested,
     * client and supported scopes.
     */
    protected Set<String> getEffectiveScopes(final RequestData requestData, final Client client) throws RequestProcessingException {
        Set<String> requestedScopes = Utils.tokenize(getOptionalParameter(requestData, Constants.SCOPE_PARAMETER), " ");
        Set<String> clientScopes = client.getScopes();
        if (clientScopes.isEmpty() && !configuration.getDefaultScopes().isEmpty()) {
            clientScopes = configuration.getDefaultScopes();
        }
        return Utils.computeEffectiveScopeOrFail(requestedScopes, clientScopes, configuration.getSupportedScopes());
    }

    /**
     * The order is fixed. Credentials are extracted first, since a missing username fails here.
     * Next the rate limiter is checked for that username, and its exception propagates before any
     * authentication attempt. Then comes authentication, and finally the outcome is recorded. An
     * authentication exception is logged and counted as a failure rather than rethrown. The
     * Boolean is true exactly when the provider returned a non-null authentication.
     */
    protected Pair<Boolean, ResourceOwnerAuthentication> validateResourceOwnerCredentials(final Client client,
                                                                                          final RequestData requestData) throws org.mule.runtime.api.security.SecurityException {
        ResourceOwnerAuthentication authentication = null;

        Credentials credentials = extractResourceOwnerCredentials(requestData);
        configuration.getRateLimiter().checkOperationAuthorized(RateLimiter.Operation.RESOURCE_OWNER_LOGIN, credentials.getUsername());

        try {
            authentication = configuration.getResourceOwnerSecurityProvider().authenticate(
                    new DefaultMuleAuthentication(credentials));
        } catch (Exception e) {
            logValidationException(client, credentials, e);
        }

        boolean success = false;
        if (authentication != null) {
            success = true;
        }

        configuration.getRateLimiter().recordOperationOutcome(RateLimiter.Operation.RESOURCE_OWNER_LOGIN, credentials.getUsername(),
                success ? RateLimiter.Outcome.SUCCESS : RateLimiter.Outcome.FAILURE);

        return Pair.of(success, authentication);
    }

    /**
     * Always logs at warn level; the stack trace is included only when debug logging is enabled.
     */
    private void logValidationException(Client client, Credentials credentials, Exception e) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn(getValidationMessage(client, credentials), e);
        } else {
            LOGGER.warn(getValidationMessage(client, credentials));
        }
    }

    private String getValidationMessage(Client client, Credentials credentials) {
        return String.format("Failed to validate client credentials for client ID: %s and principal: %s",
                client.getClientId(), credentials.getUsername());
    }

    /**
     * The client's own secret check is tried first. If that fails and a client security provider
     * is configured, the provider authenticates with the client's configured principal, or the
     * extracted credentials' username when that principal is blank, plus the secret from the
     * request. A provider exception means not validated.
     */
    protected boolean validateClientCredentials(final Client client, final RequestData requestData) throws RequestProcessingException {
        ClientSecretCredentials credentials = extractClientCredentials(requestData);
        boolean validated = client.isAuthenticatedBy(credentials);
        if (validated) {
            return true;
        }
        if (configuration.getClientSecurityProvider() == null) {
            LOGGER.warn("Client ID: " + client.getClientId() + " failed to present a secret and no security provider" +
                    " is configured to validate its credentials");
            return false;
        }

        // try to validate the credentials via a configured 3rd party security provider as a fall-back
        String effectivePrincipal = StringUtils.isNotBlank(client.getPrincipal()) ? client.getPrincipal()
                : credentials.getUsername();
        Credentials effectiveCredentials = new DefaultMuleCredentials(
                effectivePrincipal, credentials.getPassword());
        try {
            configuration.getClientSecurityProvider().
                    authenticate(new DefaultMuleAuthentication(effectiveCredentials));
            return true;
        } catch (Exception e) {
            logValidationException(client, effectiveCredentials, e);
            return false;
        }
    }

    /**
     * Counts values across the form body, headers and query for each name; more than one in total
     * is INVALID_REQUEST. Example: client_id in both query and body gives 2 and fails. The body is
     * decoded here whatever the Content-Type.
     */
    protected void failIfParameterPresentMultipleTimes(final RequestData requestData, String... parameterNames) throws RequestProcessingException {
        for (String parameterName : parameterNames) {
            List<String> asBody = HttpEncoderDecoderUtils.decodeUrlEncodedBody(requestData.getContent(), Utils.resolveMessageEncoding(requestData)).getAll(parameterName);
            Collection<String> asHeader = requestData.getContext().getRequest().getHeaderValuesIgnoreCase(parameterName);
            List<String> asQueryParam = requestData.getContext().getRequest().getQueryParams().getAll(parameterName);
            if (asBody.size() + asHeader.size() + asQueryParam.size() > 1) {
                throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REQUEST, String.format("Found multiple values for parameter: %s", parameterName));
            }
        }
    }
}
