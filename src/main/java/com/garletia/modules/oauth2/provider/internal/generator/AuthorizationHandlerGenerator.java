/*
 * generate reads the login page once and registers a single handler at the configured path. Each
 * request gets a fresh AuthorizationRequestProcessor, which runs showLoginPage or authorize inside
 * the inherited process method and fills a response builder that the handler then sends. Both
 * paths validate through the parent processor first; authorize then checks the owner's credentials
 * and, by response type, issues a code through the AuthorizationCodeManager or a token through the
 * TokenManager.
 */
package com.garletia.modules.oauth2.provider.internal.generator;

import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;
import com.garletia.modules.oauth2.provider.internal.processor.RequestData;
import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException;
import com.garletia.modules.oauth2.provider.internal.processor.ValidateAuthorizationRequestProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

/**
 * Registers the authorization endpoint at the authorization path. GET answers a valid request with
 * the login page; POST authenticates the resource owner and redirects to the client with an
 * authorization code or, for the implicit grant, an access token.
 */
public class AuthorizationHandlerGenerator extends BaseRequestHandlerGenerator {

  /**
   * Classpath resource, read through this class's class loader, holding the login page template.
   */
  private static final String LOGIN_PAGE = "www-static/auth.html";

  /**
   * The request parameters that the login page carries back in its form.
   */
  private static final String[] LOGIN_PAGE_PARAMETERS = {Constants.RESPONSE_TYPE_PARAMETER, Constants.CLIENT_ID_PARAMETER,
      Constants.REDIRECT_URI_PARAMETER, Constants.SCOPE_PARAMETER, Constants.STATE_PARAMETER};

  @Override
  public void generate(final OAuthConfiguration configuration) {
    // Read once at registration; every GET fills its placeholders into a copy of this same string.
    final String loginPage = readLoginPage();
    final String getMethod = HttpConstants.Method.GET.toString();

    // The handle returned for this registration goes into the inherited requestHandlerManager
    // field.
    requestHandlerManager = configuration.getHttpServer().addRequestHandler(
        Arrays.asList(getMethod, HttpConstants.Method.POST.toString()),
        configuration.getAuthorizationConfig().getPath(), (requestContext, responseCallback) -> {
          // A new processor per request; only the configuration and page text are shared across
          // requests.
          AuthorizationRequestProcessor processor = new AuthorizationRequestProcessor(configuration, loginPage);
          HttpResponseBuilder responseBuilder = HttpResponse.builder();
          // GET shows the page; any other method, which with this registration can only be POST,
          // goes to authorize.
          processor.process(requestContext, responseBuilder,
                            getMethod.equals(requestContext.getRequest().getMethod()) ? processor::showLoginPage
                                : processor::authorize);
          // Sent only after process returns, so whatever it or its error mapping set on the
          // builder is in the response.
          responseCallback.responseReady(responseBuilder.build(), Utils.getResponseStatusCallback());
        });
  }

  private static String readLoginPage() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        AuthorizationHandlerGenerator.class.getClassLoader().getResourceAsStream(LOGIN_PAGE), StandardCharsets.UTF_8))) {
      // Lines are joined with \n, so line endings become \n and a trailing newline is dropped.
      return reader.lines().collect(Collectors.joining("\n"));
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Runs within the processor's exception mapping, so a failed check or login is answered as any
   * other authorization error: redirected with error=... when the redirect URI is registered.
   */
  private static class AuthorizationRequestProcessor extends ValidateAuthorizationRequestProcessor {

    private final String loginPage;

    private AuthorizationRequestProcessor(final OAuthConfiguration configuration, final String loginPage) {
      super(configuration);
      this.loginPage = loginPage;
    }

    /**
     * The page's ${action} and ${parameter} placeholders get the authorization path and the
     * request's values, HTML-escaped.
     */
    private void showLoginPage(final RequestData requestData, final HttpResponseBuilder httpResponseBuilder)
        throws SecurityException {
      // Validates the request first; an invalid one throws here and the page is never built.
      process(requestData);
      // Slot 0 is the action and each login-page parameter gets one more, so five parameters give
      // six pairs.
      String[] placeholders = new String[LOGIN_PAGE_PARAMETERS.length + 1];
      String[] values = new String[placeholders.length];
      placeholders[0] = "${action}";
      values[0] = StringEscapeUtils.escapeHtml4(configuration.getAuthorizationConfig().getPath());
      for (int i = 0; i < LOGIN_PAGE_PARAMETERS.length; i++) {
        placeholders[i + 1] = "${" + LOGIN_PAGE_PARAMETERS[i] + "}";
        // An absent parameter becomes an empty string, so its placeholder is replaced by nothing
        // rather than left in the page.
        values[i + 1] = StringEscapeUtils.escapeHtml4(StringUtils.defaultString(
            getOptionalParameter(requestData, LOGIN_PAGE_PARAMETERS[i])));
      }
      httpResponseBuilder.addHeader("Content-Type", "text/html; charset=UTF-8");
      // replaceEach works in one pass, so a request value that itself contains text like ${action}
      // is not replaced again.
      httpResponseBuilder.entity(new ByteArrayHttpEntity(
          StringUtils.replaceEach(loginPage, placeholders, values).getBytes(StandardCharsets.UTF_8)));
    }

    private void authorize(final RequestData requestData, final HttpResponseBuilder httpResponseBuilder)
        throws SecurityException {
      // Validates as on GET and returns the requested scopes paired with the client.
      final Pair<Set<String>, Client> scopesAndClient = process(requestData);
      final Client client = scopesAndClient.getSecond();
      final Set<String> scopes = scopesAndClient.getFirst();
      final org.apache.commons.lang3.tuple.Pair<Boolean, ResourceOwnerAuthentication> resourceOwner =
          validateResourceOwnerCredentials(client, requestData);
      // Wrong credentials end as ACCESS_DENIED, answered like any other authorization error.
      if (!resourceOwner.getLeft()) {
        throw new RequestProcessingException(RequestProcessingException.ErrorType.ACCESS_DENIED,
                                             "Invalid resource owner credentials");
      }

      // process has checked that the redirect URI is present and registered for the client.
      final String redirectUri = getOptionalParameter(requestData, Constants.REDIRECT_URI_PARAMETER);
      final String redirect;
      // CODE issues an authorization code; every other supported response type takes the
      // access-token branch.
      if (getSupportedResponseTypeOrFail(requestData) == Constants.ResponseType.CODE) {
        // The code is stored with client id, redirect URI, scopes and owner, so
        // consumeAuthorizationCode can later return them once.
        final String authorizationCode = configuration.getAuthorizationCodeManager().issueAuthorizationCode(
            new AuthorizationRequest(client.getClientId(), redirectUri, scopes, resourceOwner.getRight()));
        redirect = buildRedirectUri(redirectUri, requestData, Constants.CODE_PARAMETER, authorizationCode);
      } else {
        // Granted at once under the TOKEN grant type, with no code step.
        final Token accessToken = configuration.getTokenManager().grantAccessToken(
            Constants.RequestGrantType.TOKEN, client.getClientId(), scopes, resourceOwner.getRight());
        // expires_in comes from the configured lifetime, not the token: a tokenTtl of 30 with
        // MINUTES sends 1800.
        redirect = buildRedirectUri(redirectUri, requestData, Constants.ACCESS_TOKEN_PARAMETER, accessToken.getAccessToken(),
                                    Constants.TOKEN_TYPE_PARAMETER, accessToken.getType(),
                                    Constants.EXPIRES_IN_PARAMETER, String.valueOf(configuration.getTokenConfig().getTokenTtlInSeconds()),
                                    Constants.SCOPE_PARAMETER, Utils.stringifyScopes(accessToken.getScopes()));
      }
      setRedirectResponse(httpResponseBuilder, redirect);
    }
  }
}
