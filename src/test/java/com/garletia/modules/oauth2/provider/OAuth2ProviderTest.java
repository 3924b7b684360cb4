/*
 * Runs each grant flow and each client and token management endpoint against a host deployed from
 * the shared descriptor. It asserts status codes, JSON members, redirect targets and error names.
 * Tokens obtained early in a test feed the later requests of that test, so each test is a sequence
 * whose steps depend on earlier answers.
 */
package com.garletia.modules.oauth2.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.garletia.modules.oauth2.provider.internal.config.IllegalConfigurationException;

import java.util.Base64;

import org.junit.Test;

import standin.host.Host;

/**
 * One test for each endpoint flow and operation, through the stand-in host over HTTP.
 */
public class OAuth2ProviderTest extends HostTestSupport {

  private static final String AUTHORIZE = "client_id=web-app&redirect_uri=http://localhost:9000/callback&scope=read&state=s1";
  /**
   * Password grant for the public mobile-app, which sends no secret, on behalf of alice.
   */
  private static final String PASSWORD_GRANT = "grant_type=password&client_id=mobile-app&scope=read&" + ALICE;

  @Test
  public void deploysServesAndStops() throws Exception {
    deploy();
    assertEquals(200, get("/authorize?response_type=code&" + AUTHORIZE).status);
    assertTrue(token("grant_type=client_credentials&scope=read&" + CONFIDENTIAL).has("access_token"));
    assertTrue(token(PASSWORD_GRANT).has("access_token"));

    // Default scopes outside the configured scopes make deployment throw
    // IllegalConfigurationException, so host is not replaced and there is nothing extra to stop.
    try {
      Host.deploy(descriptor("defaultScopes", "read,admin"));
      fail("default scopes outside the scopes were deployed");
    } catch (IllegalConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Error configuring default scopes."));
    }

    // A second host is deployed before the first stops. After the stop, the first host's endpoints
    // answer 404 and its token security provider is gone. The second host, made current, still
    // issues tokens and is stopped by the teardown.
    Host other = Host.deploy(descriptor());
    host.stop();
    assertEquals(404, post("/token", "grant_type=client_credentials&scope=read&" + CONFIDENTIAL).status);
    assertEquals(404, get("/authorize?response_type=code&" + AUTHORIZE).status);
    assertNull(host.getSecurityManager().getProvider("provider.tokenSecurityProvider"));
    host = other;
    assertTrue(token("grant_type=client_credentials&scope=read&" + CONFIDENTIAL).has("access_token"));
  }

  @Test
  public void authorizationCodeGrantIssuesASingleUseCode() throws Exception {
    deploy();
    // The GET answers with a login form that posts back to the authorize endpoint and carries
    // state s1 in a field.
    Response page = get("/authorize?response_type=code&" + AUTHORIZE);
    assertTrue(page.body, page.body.contains("<form method=\"post\" action=\"/authorize\">")
        && page.body.contains("name=\"state\" value=\"s1\""));

    Response redirect = post("/authorize", "response_type=code&" + AUTHORIZE + "&" + ALICE);
    assertEquals(302, redirect.status);
    String location = redirect.header("Location");
    assertTrue(location, location.matches("http://localhost:9000/callback\\?code=[\\w-]+&state=s1"));

    // The substring from code= up to the first & is the code parameter, e.g. code=ab-1 out of
    // ?code=ab-1&state=s1. Exchanging the same code a second time gets invalid_grant.
    String exchange = "grant_type=authorization_code&redirect_uri=http://localhost:9000/callback&"
        + location.substring(location.indexOf("code="), location.indexOf('&')) + "&" + CONFIDENTIAL;
    assertEquals("read", token(exchange).get("scope").getAsString());
    assertEquals("invalid_grant", post("/token", exchange).error());
  }

  @Test
  public void implicitGrantRedirectsWithTheTokenInTheFragment() throws Exception {
    deploy();
    // mobile-app registers a wildcard path, so a redirect to /app is accepted. The token, Bearer
    // type, 3600 second lifetime, scope and state arrive in the fragment.
    Response redirect = post("/authorize", "response_type=token&client_id=mobile-app&redirect_uri=http://localhost:9000/app"
        + "&scope=read&state=s2&username=bob&password=bob-password");
    assertEquals(302, redirect.status);
    assertTrue(redirect.header("Location"), redirect.header("Location").matches(
        "http://localhost:9000/app#access_token=[\\w-]+&token_type=Bearer&expires_in=3600&scope=read&state=s2"));
  }

  @Test
  public void passwordGrantRefusesLoginsAfterTooManyFailures() throws Exception {
    // With two allowed failures, an earlier success does not keep alice open. Two wrong passwords
    // get access_denied, and the next request gets 429 even with the right password.
    deploy("clientValidationRateLimiter.maximumFailureCount", "2");
    assertTrue(token(PASSWORD_GRANT).has("access_token"));
    for (int i = 0; i < 2; i++) {
      assertEquals("access_denied", post("/token", PASSWORD_GRANT.replace("alice-password", "wrong")).error());
    }
    assertEquals(429, post("/token", PASSWORD_GRANT).status);
  }

  @Test
  public void clientCredentialsGrantNeedsTheSecret() throws Exception {
    deploy();
    assertEquals("write", token("grant_type=client_credentials&scope=write&" + CONFIDENTIAL).get("scope").getAsString());
    // A wrong client_secret in the form gives 400 invalid_client, unlike the 401 challenge for a
    // wrong Basic header.
    Response wrongSecret = post("/token", "grant_type=client_credentials&scope=write&client_id=web-app&client_secret=nope");
    assertEquals(400, wrongSecret.status);
    assertEquals("invalid_client", wrongSecret.error());
    String basic = Base64.getEncoder().encodeToString("web-app:web-secret".getBytes());
    // The Authorization value sent as a form field, where + decodes to a space, is accepted as
    // credentials too.
    assertTrue(token("grant_type=client_credentials&scope=write&Authorization=Basic+" + basic).has("access_token"));
  }

  @Test
  public void refreshTokenGrantFollowsTheStrategy() throws Exception {
    // With a single refresh token, a refresh keeps the refresh token and issues a new access
    // token. With multiple, each refresh rotates the refresh token: the old one gets invalid_grant
    // and the new one works. With no strategy, no refresh token is issued.
    deploy("tokenConfig.refreshTokenStrategy", "SingleRefreshTokenStrategy");
    JsonObject first = token(PASSWORD_GRANT);
    JsonObject refreshed = token(refreshGrant(first));
    assertEquals(first.get("refresh_token"), refreshed.get("refresh_token"));
    assertNotEquals(first.get("access_token"), refreshed.get("access_token"));
    undeploy();

    deploy("tokenConfig.refreshTokenStrategy", "MultipleRefreshTokensStrategy");
    first = token(PASSWORD_GRANT);
    refreshed = token(refreshGrant(first));
    assertNotEquals(first.get("refresh_token"), refreshed.get("refresh_token"));
    assertEquals("invalid_grant", post("/token", refreshGrant(first)).error());
    assertTrue(token(refreshGrant(refreshed)).has("refresh_token"));
    undeploy();

    deploy();
    assertFalse(token(PASSWORD_GRANT).has("refresh_token"));
  }

  /**
   * Refresh form for mobile-app. A token without refresh_token makes get return null, and the call
   * throws.
   */
  static String refreshGrant(final JsonObject token) {
    return "grant_type=refresh_token&client_id=mobile-app&scope=read&refresh_token=" + token.get("refresh_token").getAsString();
  }

  @Test
  public void validateTokenDescribesAValidToken() throws Exception {
    deploy();
    String accessToken = token(PASSWORD_GRANT).get("access_token").getAsString();
    // The token travels in a Bearer header with an empty form. The answer describes its remaining
    // lifetime, scope, client and owner.
    JsonObject valid = post("/validate-token", "", "Bearer " + accessToken).json();
    assertTrue(valid.get("expires_in").getAsLong() > 3500);
    assertEquals("read", valid.get("scope").getAsString());
    assertEquals("mobile-app", valid.get("client_id").getAsString());
    assertEquals("alice", valid.get("username").getAsString());

    // An unknown token gets 401 and a Bearer challenge. A token holding only read gets 403 for
    // write, and also for read,write, so every listed scope must be held.
    Response unknown = post("/validate-token", "accessToken=unknown");
    assertEquals(401, unknown.status);
    assertEquals("Bearer realm=\"OAuth2 Client Realm\"", unknown.header("WWW-Authenticate"));
    assertEquals(403, post("/validate-token", "accessToken=" + accessToken + "&scopes=write").status);
    assertEquals(403, post("/validate-token", "accessToken=" + accessToken + "&scopes=read,write").status);
  }

  @Test
  public void createClientRegistersAClientOnce() throws Exception {
    deploy();
    // failIfPresent=true makes the second identical request fail with 400 and a body starting
    // CLIENT_ALREADY_EXISTS.
    String create = "clientId=new-app&type=CONFIDENTIAL&secret=new-secret&authorizedGrantTypes=CLIENT_CREDENTIALS"
        + "&scopes=read&failIfPresent=true";
    assertEquals(200, post("/create-client", create).status);
    assertTrue(token("grant_type=client_credentials&scope=read&client_id=new-app&client_secret=new-secret").has("access_token"));
    Response again = post("/create-client", create);
    assertEquals(400, again.status);
    assertTrue(again.body, again.body.startsWith("CLIENT_ALREADY_EXISTS"));
  }

  @Test
  public void deleteClientRemovesAKnownClient() throws Exception {
    deploy();
    // After deletion, web-app's own credentials get invalid_client, and deleting it again gives
    // NO_SUCH_CLIENT.
    assertEquals(200, post("/delete-client", "clientId=web-app").status);
    assertEquals("invalid_client", post("/token", "grant_type=client_credentials&scope=read&" + CONFIDENTIAL).error());
    Response unknown = post("/delete-client", "clientId=web-app");
    assertEquals(400, unknown.status);
    assertTrue(unknown.body, unknown.body.startsWith("NO_SUCH_CLIENT"));
  }

  @Test
  public void revokeTokenTakesAnAccessOrARefreshToken() throws Exception {
    deploy("tokenConfig.refreshTokenStrategy", "SingleRefreshTokenStrategy");
    JsonObject token = token(PASSWORD_GRANT);
    // Revoking the access token invalidates it. Revoking the refresh token also invalidates the
    // access token issued with it and blocks refreshes. For an unknown token only the body is
    // checked.
    assertEquals(200, post("/revoke-token", "token=" + token.get("access_token").getAsString()).status);
    assertEquals(401, post("/validate-token", "accessToken=" + token.get("access_token").getAsString()).status);

    token = token(PASSWORD_GRANT);
    assertEquals(200, post("/revoke-token", "token=" + token.get("refresh_token").getAsString()).status);
    assertEquals(401, post("/validate-token", "accessToken=" + token.get("access_token").getAsString()).status);
    assertEquals("invalid_grant", post("/token", refreshGrant(token)).error());

    assertTrue(post("/revoke-token", "token=unknown").body.startsWith("INVALID_TOKEN"));
  }
}
