/*
 * Checks Client's redirect URI matching, its construction through setters, and secret
 * authentication with ClientSecretCredentials.
 */
package com.garletia.modules.oauth2.provider.api.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.internal.processor.ClientSecretCredentials;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ClientTest {

  @Test
  public void redirectUrisMatchLiterallyButForWildcards() {
    // The arguments are id, secret, type, redirect URIs and two nulls. The second URI uses * for a
    // subdomain and for a path tail.
    Client client = new Client("app", null, ClientType.PUBLIC,
        new HashSet<>(Arrays.asList("https://app.example/cb?x=1", "https://*.example/app/*")), null, null);
    // A literal URI matches exactly, query included. * spans several path segments, but ? is not a
    // one-character wildcard. A longer query value is not a prefix match, the scheme must match,
    // and a blank URI matches nothing.
    assertTrue(client.isValidRedirectUri("https://app.example/cb?x=1"));
    assertTrue(client.isValidRedirectUri("https://eu.example/app/a/b"));
    assertFalse(client.isValidRedirectUri("https://app.example/cbxx=1"));
    assertFalse(client.isValidRedirectUri("https://app.example/cb?x=12"));
    assertFalse(client.isValidRedirectUri("http://eu.example/app/a"));
    assertFalse(client.isValidRedirectUri(" "));
  }

  @Test
  public void aClientBuiltEmptyTakesRedirectUrisGrantTypesAndScopes() {
    Client client = new Client();
    client.setRedirectUris(new HashSet<>(Arrays.asList("https://app.example/cb")));
    client.setAuthorizedGrantTypes(new HashSet<>(Arrays.asList(Constants.RequestGrantType.PASSWORD)));
    client.setScopes(new HashSet<>(Arrays.asList("read")));
    assertTrue(client.isValidRedirectUri("https://app.example/cb"));
    assertTrue(client.getAuthorizedGrantTypes().contains(Constants.RequestGrantType.PASSWORD));
    assertTrue(client.getScopes().contains("read"));
  }

  @Test
  public void aClientWithoutSecretIsNeverAuthenticated() {
    // A blank secret is refused even when the credentials carry the same blank, and the secret
    // comparison is case-sensitive.
    assertFalse(new Client("app", " ", ClientType.CONFIDENTIAL, null, null, null)
        .isAuthenticatedBy(new ClientSecretCredentials("app", " ".toCharArray())));
    Client client = new Client("app", "Secret", ClientType.CONFIDENTIAL, null, null, null);
    assertTrue(client.isAuthenticatedBy(new ClientSecretCredentials("app", "Secret".toCharArray())));
    assertFalse(client.isAuthenticatedBy(new ClientSecretCredentials("app", "secret".toCharArray())));
  }
}
