/*
 * Builds deployment descriptors from a fixed base plus per-test overrides, deploys them through
 * Host and sends form-encoded HTTP requests to the deployed listener. Each answer is wrapped in a
 * Response holding status, body text and the connection for headers. The host sits in a field, so
 * send finds its port and the @After teardown stops it.
 */
package com.garletia.modules.oauth2.provider;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;

import standin.host.Host;

/**
 * Deploys the module through the stand-in host on a free port of localhost and drives it over HTTP.
 */
public abstract class HostTestSupport {

  /**
   * Form fragments with the confidential client's id and secret and with alice's owner
   * credentials, matching the base descriptor.
   */
  protected static final String CONFIDENTIAL = "client_id=web-app&client_secret=web-secret";
  protected static final String ALICE = "username=alice&password=alice-password";

  protected Host host;

  /**
   * A provider with all four grant types, scopes read and write, owners alice (admin) and bob, a
   * confidential client web-app and a public client mobile-app; the pairs add or replace keys, and
   * a null value removes one.
   */
  protected static Properties descriptor(final String... keysAndValues) {
    Properties descriptor = new Properties();
    // Port 0 leaves the choice of a free port to the listener; send reads the real port from the
    // host.
    String[] base = {"module", "com.garletia.modules.oauth2.provider.internal.OAuth2ProviderModule", "config", "provider",
        "listener.http.port", "0", "listenerConfig", "http",
        "securityProvider.owners.alice", "alice-password,admin", "securityProvider.owners.bob", "bob-password",
        "resourceOwnerSecurityProvider", "owners",
        "supportedGrantTypes", "AUTHORIZATION_CODE,IMPLICIT,RESOURCE_OWNER_PASSWORD_CREDENTIALS,CLIENT_CREDENTIALS",
        "scopes", "read,write",
        "clients.0.clientId", "web-app", "clients.0.secret", "web-secret", "clients.0.type", "CONFIDENTIAL",
        "clients.0.clientRedirectUris", "http://localhost:9000/callback", "clients.0.clientScopes", "read,write",
        "clients.0.clientAuthorizedGrantTypes", "AUTHORIZATION_CODE,REFRESH_TOKEN,PASSWORD,CLIENT_CREDENTIALS",
        "clients.1.clientId", "mobile-app", "clients.1.clientRedirectUris", "http://localhost:9000/*",
        "clients.1.clientScopes", "read", "clients.1.clientAuthorizedGrantTypes", "PASSWORD,REFRESH_TOKEN"};
    // Base pairs come first, so an override replaces a base value. A null value removes the key,
    // since Properties.setProperty rejects null. An odd argument count makes pairs[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (String[] pairs : new String[][] {base, keysAndValues}) {
      for (int i = 0; i < pairs.length; i += 2) {
        if (pairs[i + 1] == null) {
          descriptor.remove(pairs[i]);
        } else {
          descriptor.setProperty(pairs[i], pairs[i + 1]);
        }
      }
    }
    return descriptor;
  }

  protected void deploy(final String... keysAndValues) throws Exception {
    host = Host.deploy(descriptor(keysAndValues));
  }

  /**
   * host stays null when no deploy ran or the deploy threw, and then there is nothing to stop.
   */
  @After
  public void undeploy() {
    if (host != null) {
      host.stop();
    }
  }

  protected Response get(final String pathAndQuery) throws IOException {
    return send("GET", pathAndQuery, null, null);
  }

  protected Response post(final String path, final String form) throws IOException {
    return send("POST", path, form, null);
  }

  protected Response post(final String path, final String form, final String authorization) throws IOException {
    return send("POST", path, form, authorization);
  }

  /**
   * @return the access token of a 200 answer to the token request
   */
  protected JsonObject token(final String form) throws IOException {
    Response response = post("/token", form);
    assertEquals(response.body, 200, response.status);
    return response.json();
  }

  private Response send(final String method, final String path, final String form, final String authorization)
      throws IOException {
    // The port is looked up on each call, so requests go to whichever host the field holds at that
    // moment.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.getPort("http") + path)
        .openConnection();
    connection.setRequestMethod(method);
    // Redirects are not followed, so a 302 and its Location header reach the test.
    connection.setInstanceFollowRedirects(false);
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }
    // Any non-null form, even an empty one, gives the request a form-encoded UTF-8 body.
    if (form != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // getInputStream throws for a status of 400 or more, so the error stream is read instead. That
    // stream can be null when the answer has no body, which leaves the body string empty.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      byte[] buffer = new byte[4096];
      for (int read; (read = in.read(buffer)) != -1;) {
        body.write(buffer, 0, read);
      }
      in.close();
    }
    // The connection is kept so that header can read response headers after the body has been
    // consumed.
    return new Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8), connection);
  }

  protected static final class Response {

    final int status;
    final String body;
    private final HttpURLConnection connection;

    private Response(final int status, final String body, final HttpURLConnection connection) {
      this.status = status;
      this.body = body;
      this.connection = connection;
    }

    String header(final String name) {
      return connection.getHeaderField(name);
    }

    JsonObject json() {
      return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Reads the error member of a JSON body. A body that is not a JSON object, or that lacks
     * error, makes the call throw.
     */
    String error() {
      return json().get("error").getAsString();
    }
  }
}
