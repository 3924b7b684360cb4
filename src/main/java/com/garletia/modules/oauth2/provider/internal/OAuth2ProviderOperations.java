/*
 * Implements the module's runtime operations: validating an access token through the configured
 * token security provider and returning its details as JSON, creating and deleting clients through
 * the configuration's client manager, and revoking tokens in the token store. Every operation
 * reads shared state only from the injected configuration and keeps none of its own. Token
 * validation failures become UnauthorizedTokenException carrying an HTTP response message with a
 * 401 or 403 status and a WWW-Authenticate header. Provider lookup failures and unrecognised
 * causes become OAUTH_SERVER_SECURITY module errors.
 */
package com.garletia.modules.oauth2.provider.internal;

import static com.garletia.modules.oauth2.provider.api.client.ClientType.CONFIDENTIAL;
import static com.garletia.modules.oauth2.provider.internal.OAuth2ProviderConfiguration.WWW_AUTHENTICATE_HEADER_VALUE;
import static com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError.OAUTH_SERVER_SECURITY;
import static java.lang.String.format;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.REQUIRED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;

import com.google.gson.JsonObject;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.Constants.RequestGrantType;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientAlreadyExistsException;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.modules.oauth2.provider.api.exception.OAuth2ConfigurationException;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;
import com.garletia.modules.oauth2.provider.api.token.InvalidTokenException;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.api.token.TokenStore;
import com.garletia.modules.oauth2.provider.api.token.UnauthorizedTokenException;
import com.garletia.modules.oauth2.provider.internal.error.CreateClientErrorProvider;
import com.garletia.modules.oauth2.provider.internal.error.DeleteClientErrorProvider;
import com.garletia.modules.oauth2.provider.internal.error.RevokeTokenErrorProvider;
import com.garletia.modules.oauth2.provider.internal.error.ValidateTokenErrorProvider;
import com.garletia.modules.oauth2.provider.internal.token.ForbiddenSecurityException;
import com.garletia.modules.oauth2.provider.internal.token.TokenAuthentication;
import com.garletia.modules.oauth2.provider.internal.token.TokenAuthentication.Builder;
import com.garletia.modules.oauth2.provider.internal.token.UnauthorizedSecurityException;

import java.util.Arrays;
import java.util.Set;

import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;

/**
 * Operations exposed by the OAuth2 provider module
 */
public class OAuth2ProviderOperations {

    /**
     * Validates the token through the security provider named by the configuration and answers
     * with its expiry, scopes, client id and username as JSON. By default the token is the second
     * space-separated part of the Authorization header, so "Bearer abc" yields "abc".
     */
    @Throws(ValidateTokenErrorProvider.class)
    @MediaType(value = "application/json")
    public Result<String, Void> validateToken(@Config OAuth2ProviderConfiguration oAuth2ProviderConfiguration,
                                              AuthenticationHandler authenticationHandler,
                                              @Expression(REQUIRED) @Optional(defaultValue = "#[(attributes.headers['authorization'] splitBy ' ')[1]]") @Alias("accessToken") String accessTokenToValidate,
                                              @Expression(REQUIRED) @Optional @NullSafe @Alias("scopes") Set<String> scopesToValidate,
                                              @Expression(REQUIRED) @Optional @NullSafe Set<String> resourceOwnerRoles) throws UnauthorizedTokenException {
        // A missing token is rejected with a 401 before any builder or provider is involved.
        if (accessTokenToValidate == null) {
            throw new UnauthorizedTokenException(createErrorMessage("No access token was received", HttpStatus.UNAUTHORIZED.getStatusCode()));
        }

        Builder tokenAuthenticationBuilder = TokenAuthentication.builder();
        tokenAuthenticationBuilder.withToken(accessTokenToValidate);
        // @NullSafe turns absent sets into empty ones, so isEmpty cannot fail here; an empty set
        // leaves roles or scopes unset on the builder instead of passing an empty requirement.
        if (!resourceOwnerRoles.isEmpty()) {
            tokenAuthenticationBuilder.withResourceOwnerRoles(resourceOwnerRoles);
        }
        if (!scopesToValidate.isEmpty()) {
            tokenAuthenticationBuilder.withScopes(scopesToValidate);
        }
        TokenAuthentication tokenAuthentication = tokenAuthenticationBuilder.build();

        try {
            // The provider name is wrapped in a one-element list because setAuthentication takes
            // the list of providers to try.
            authenticationHandler
                    .setAuthentication(Arrays.asList(oAuth2ProviderConfiguration.getTokenSecurityProvider().getName()),
                                       tokenAuthentication);
        } catch (org.mule.runtime.api.security.SecurityException e) {
            // The wrapped cause, not the SecurityException itself, decides between a 401, a 403 or
            // a module error.
            handleTokenAuthenticationException(e.getCause());
        } catch (SecurityProviderNotFoundException | UnknownAuthenticationTypeException e) {
            throw new ModuleException(OAUTH_SERVER_SECURITY, e);
        }

        // Only reached when setAuthentication succeeded, so the handler's current authentication
        // is read back and cast to TokenAuthentication to build the body.
        return Result.<String, Void>builder()
                .output(buildJsonResponse((TokenAuthentication) authenticationHandler.getAuthentication().get()))
                .build();
    }

    /**
     * Maps a provider failure cause to an outcome: UnauthorizedSecurityException gives a 401 and
     * ForbiddenSecurityException a 403, both as UnauthorizedTokenException with the cause's
     * message as reason phrase. Anything else, including a null cause, becomes an
     * OAUTH_SERVER_SECURITY ModuleException.
     */
    private void handleTokenAuthenticationException(Throwable e) throws UnauthorizedTokenException {
        if (e instanceof UnauthorizedSecurityException) {
            throw new UnauthorizedTokenException(createErrorMessage(e.getMessage(), HttpStatus.UNAUTHORIZED.getStatusCode()));
        } else if (e instanceof ForbiddenSecurityException) {
            throw new UnauthorizedTokenException(createErrorMessage(e.getMessage(), HttpStatus.FORBIDDEN.getStatusCode()));
        } else {
            throw new ModuleException(OAUTH_SERVER_SECURITY, e);
        }
    }

    /**
     * Expiry is written in whole seconds and scopes as one space-separated string, so scopes
     * {read, write} become "read write" in set iteration order.
     */
    private String buildJsonResponse(TokenAuthentication authentication) {
        Token token = authentication.getTokenHolder().getAccessToken();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Constants.EXPIRES_IN_PARAMETER, token.getExpiresIn().getSeconds());
        jsonObject.addProperty(Constants.SCOPE_PARAMETER, Utils.stringifyScopes(token.getScopes()));

        // Client id and username are included only when present and not blank, so a token without
        // a resource owner omits the username key entirely.
        if (token.getClientId() != null && !token.getClientId().trim().isEmpty()) {
            jsonObject.addProperty(Constants.CLIENT_ID_PARAMETER, token.getClientId());
        }

        ResourceOwnerAuthentication resourceOwnerAuthentication = authentication.getTokenHolder().getResourceOwnerAuthentication();
        if (resourceOwnerAuthentication != null) {
            String username = resourceOwnerAuthentication.getUsername();
            if (username != null && !username.trim().isEmpty()) {
                jsonObject.addProperty(Constants.USERNAME_PARAMETER, username);
            }
        }
        return jsonObject.toString();
    }

    @Throws(CreateClientErrorProvider.class)
    public void createClient(@Config OAuth2ProviderConfiguration oAuth2ProviderConfiguration,
                             @Expression(SUPPORTED) String clientId,
                             @Expression(SUPPORTED) @Optional(defaultValue = "PUBLIC") @Alias("type") ClientType clientType,
                             @Expression(SUPPORTED) @Optional @Alias("secret") String clientSecret,
                             @Expression(SUPPORTED) @Optional String clientName,
                             @Expression(SUPPORTED) @Optional String description,
                             @Expression(SUPPORTED) @Optional String principal,
                             @Expression(REQUIRED) @Optional @NullSafe Set<String> redirectUris,
                             @Expression(REQUIRED) @Optional @NullSafe Set<RequestGrantType> authorizedGrantTypes,
                             @Expression(REQUIRED) @Optional @NullSafe Set<String> scopes,
                             @Expression(NOT_SUPPORTED) @Optional(defaultValue = "false") boolean failIfPresent)
            throws ClientAlreadyExistsException, OAuth2ConfigurationException {
        // The optional descriptive fields are set after construction because the Client
        // constructor takes only identity, type, URIs, grant types and scopes.
        Client client = new Client(clientId, clientSecret, clientType, redirectUris, authorizedGrantTypes, scopes);
        client.setClientName(clientName);
        client.setDescription(description);
        client.setPrincipal(principal);
        try {
            // A secret is mandatory only for CONFIDENTIAL clients when no client security provider
            // is configured; PUBLIC clients, or setups with a provider, may omit it.
            if (CONFIDENTIAL.equals(clientType)
                    && (oAuth2ProviderConfiguration.getOAuthConfiguration().getClientSecurityProvider() == null)) {
                // checkArgument throws IllegalArgumentException, which the catch below converts,
                // together with any IllegalArgumentException from addClient, into
                // OAuth2ConfigurationException.
                Preconditions.checkArgument(clientSecret != null && !clientSecret.isEmpty(), format(
                        "Client secret should be specified for client: '%s' because his type is %s and no client security provider was configured",
                        clientId, CONFIDENTIAL.toString()));
            }
            // failIfPresent is passed to the client manager, which decides whether an existing
            // client id raises ClientAlreadyExistsException.
            oAuth2ProviderConfiguration.getClientManager().addClient(client, failIfPresent);
        } catch (IllegalArgumentException e) {
            throw new OAuth2ConfigurationException(e.getMessage());
        }
    }

    @Throws(DeleteClientErrorProvider.class)
    public void deleteClient(@Config OAuth2ProviderConfiguration oAuth2ProviderConfiguration,
                             @Expression(SUPPORTED) String clientId,
                             @Expression(SUPPORTED) @Optional @Alias("secret") String clientSecret)
            throws NoSuchClientException {
        // Delegates removal, including any secret check, to the client manager;
        // NoSuchClientException propagates to the caller unchanged.
        oAuth2ProviderConfiguration.getClientManager().removeClient(clientId, clientSecret);
    }

    /**
     * Accepts either an access token or a refresh token and removes the matching store entry; a
     * value matching neither raises InvalidTokenException.
     */
    @Throws(RevokeTokenErrorProvider.class)
    public void revokeToken(@Config OAuth2ProviderConfiguration oAuth2ProviderConfiguration,
                            @Expression(SUPPORTED) final String token) throws InvalidTokenException {
        TokenStore tokenStore = oAuth2ProviderConfiguration.getTokenStore();

        // The access token lookup is tried first, and the refresh token lookup runs only if that
        // finds nothing.
        AccessTokenStoreHolder accessTokenHolder = tokenStore.retrieveByAccessToken(token);
        if (accessTokenHolder != null) {
            tokenStore.remove(token);
        } else {
            AccessTokenStoreHolder refreshTokenHolder = tokenStore.retrieveByRefreshToken(token);
            if (refreshTokenHolder != null) {
                // Entries are removed by access token string, so revoking a refresh token removes
                // the entry of the access token it is paired with.
                tokenStore.remove(refreshTokenHolder.getAccessToken().getAccessToken());
            } else {
                throw new InvalidTokenException("Token is invalid");
            }
        }
    }

    private Message createErrorMessage(String reasonPhrase, int statusCode) {
        return createErrorMessage(reasonPhrase, statusCode, null);
    }

    /**
     * Builds a message with a null payload whose HttpListenerResponseAttributes carry the status,
     * reason phrase and a WWW-Authenticate header. A supplied headers map is changed in place by
     * the put below.
     */
    private Message createErrorMessage(String reasonPhrase, int statusCode, MultiMap<String, String> headers) {
        if (headers == null) {
            headers = new MultiMap<>();
        }
        headers.put("WWW-Authenticate", WWW_AUTHENTICATE_HEADER_VALUE);

        return Message.builder().nullValue().attributesValue(new HttpListenerResponseAttributes(statusCode, reasonPhrase, headers))
                .build();
    }

}
