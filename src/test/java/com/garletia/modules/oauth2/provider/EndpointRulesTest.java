/*
 * Checks the rules behind the endpoints on hosts deployed from the base descriptor with a few keys
 * changed: which configurations deployment refuses, where authorization errors may be redirected,
 * that codes and refresh tokens stay with their client, how a wrong Basic secret is challenged,
 * and how validation weighs owner roles.
 */
package com.garletia.modules.oauth2.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

import standin.host.Host;

/**
 * The rules that the endpoints and operations rest on, through the stand-in host.
 */
public class EndpointRulesTest extends HostTestSupport {

  /**
   * Expects deployment to throw a RuntimeException whose message starts with the given text. If
   * deployment succeeds, the host is stopped before failing. The AssertionError from fail is not a
   * RuntimeException, so the catch never hides it.
   */
  private static void assertRefused(final String message, final String... keysAndValues) throws Exception {
    try {
      Host.deploy(descriptor(keysAndValues)).stop();
      fail("deployed although: " + message);
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void deploymentChecksTheConfiguration() throws Exception {
    // A null value removes the key from the base descriptor. These cases drop the owner provider,
    // drop the confidential client's secret, name an undefined provider, and point the listener at
    // a config other than the one named http.
    assertRefused("A Resource Owner Security Provided should be configured", "resourceOwnerSecurityProvider", null);
    assertRefused("A Client Security Provided should be configured", "clients.0.secret", null);
    assertRefused("Could not find resourceOwnerSecurityProvider referenced by the name: 'nobody'",
                  "resourceOwnerSecurityProvider", "nobody");
    assertRefused("OAuth provider 'provider' defines 'other'", "listenerConfig", "other");

    // Deployment succeeds without an owner provider once the grant types are cut to client
    // credentials; a password grant is then answered with unsupported_grant_type.
    deploy("resourceOwnerSecurityProvider", null, "supportedGrantTypes", "CLIENT_CREDENTIALS");
    assertTrue(token("grant_type=client_credentials&scope=read&" + CONFIDENTIAL).has("access_token"));
    assertEquals("unsupported_grant_type", post("/token", "grant_type=password&client_id=mobile-app&scope=read&" + ALICE).error());
  }

  @Test
  public void errorsAreRedirectedOnlyToRegisteredUris() throws Exception {
    // An unknown response type is reported by redirect to a registered URI, with the description
    // form-encoded (spaces become +, quotes %27). On port 9001 the URI is not registered, so the
    // error comes back as a 400 body, and a valid response type yields only the redirection error.
    deploy();
    String registered = "/authorize?response_type=bogus&client_id=web-app&scope=read&redirect_uri=http://localhost:9000/callback";
    Response redirect = get(registered);
    assertEquals(302, redirect.status);
    assertTrue(redirect.header("Location"), redirect.header("Location").startsWith(
        "http://localhost:9000/callback?error=unsupported_response_type&error_description=Response+type+%27bogus%27"));

    Response unregistered = get(registered.replace("9000", "9001"));
    assertEquals(400, unregistered.status);
    assertTrue(unregistered.body, unregistered.body.startsWith("error=unsupported_response_type"));
    assertEquals("error=invalid_redirection_uri",
                 get(registered.replace("bogus", "code").replace("9000", "9001")).body);
  }

  @Test
  public void grantsAreBoundToTheirClient() throws Exception {
    // mobile-app is granted the authorization code grant here. The refusal below therefore comes
    // from the code belonging to web-app, not from the grant type; everything after the ? of the
    // redirect is appended to the exchange form.
    deploy("tokenConfig.refreshTokenStrategy", "SingleRefreshTokenStrategy",
           "clients.1.clientAuthorizedGrantTypes", "AUTHORIZATION_CODE,PASSWORD,REFRESH_TOKEN");
    String location = post("/authorize", "response_type=code&client_id=web-app&redirect_uri=http://localhost:9000/callback"
        + "&scope=read&" + ALICE).header("Location");
    assertEquals("invalid_client_id", post("/token", "grant_type=authorization_code&client_id=mobile-app&"
        + "redirect_uri=http://localhost:9000/callback&" + location.substring(location.indexOf('?') + 1)).error());

    // A refresh token issued to web-app is refused to mobile-app with invalid_grant. mobile-app
    // lacks client credentials among its grant types, so that grant gets unsupported_grant_type.
    String refreshToken = token("grant_type=client_credentials&scope=read&" + CONFIDENTIAL).get("refresh_token").getAsString();
    assertEquals("invalid_grant", post("/token", "grant_type=refresh_token&client_id=mobile-app&scope=read&refresh_token="
        + refreshToken).error());
    assertEquals("unsupported_grant_type", post("/token", "grant_type=client_credentials&client_id=mobile-app&scope=read").error());
  }

  @Test
  public void aWrongSecretInTheAuthorizationHeaderIsChallenged() throws Exception {
    deploy();
    String form = "grant_type=client_credentials&scope=read";
    // The form names no client, so the client comes from the Basic header. A wrong secret there
    // yields 401 with a Basic challenge rather than an error body.
    Response wrong = post("/token", form, "Basic " + Base64.getEncoder().encodeToString("web-app:nope".getBytes()));
    assertEquals(401, wrong.status);
    assertEquals("Basic realm=\"OAuth2 Client Realm\"", wrong.header("WWW-Authenticate"));
    assertEquals(200, post("/token", form, "Basic " + Base64.getEncoder().encodeToString("web-app:web-secret".getBytes())).status);
  }

  @Test
  public void validateTokenChecksTheResourceOwnerRoles() throws Exception {
    deploy();
    String ownerToken = token("grant_type=password&client_id=mobile-app&scope=read&" + ALICE).get("access_token").getAsString();
    String clientToken = token("grant_type=client_credentials&scope=read&" + CONFIDENTIAL).get("access_token").getAsString();
    // The descriptor gives alice admin, so a list containing admin passes while user alone does
    // not. A client credentials token has no owner roles to match, even for admin.
    assertEquals(200, post("/validate-token", "accessToken=" + ownerToken + "&resourceOwnerRoles=user,admin").status);
    assertEquals(401, post("/validate-token", "accessToken=" + ownerToken + "&resourceOwnerRoles=user").status);
    assertEquals(401, post("/validate-token", "accessToken=" + clientToken + "&resourceOwnerRoles=admin").status);
  }
}
