/*
 * Covers how Utils computes effective scopes, including the error type chosen for each refusal,
 * and how it extracts credentials from an Authorization header.
 */
package com.garletia.modules.oauth2.provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException;
import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException.ErrorType;

import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class UtilsTest {

  private static final Set<String> READ_WRITE = Utils.tokenize("read write");

  /**
   * Computes scopes against provider scopes read and write and expects a
   * RequestProcessingException of the given type.
   */
  private static void assertScopeError(final ErrorType errorType, final Set<String> requested, final Set<String> client) {
    try {
      Utils.computeEffectiveScopeOrFail(requested, client, READ_WRITE);
      fail("scopes " + requested + " were granted");
    } catch (RequestProcessingException e) {
      assertEquals(errorType, e.getErrorType());
    }
  }

  @Test
  public void effectiveScopesAreTheRequestedOnesThatClientAndProviderShare() throws Exception {
    // read requested by a client holding read and admin yields read, and a null request with no
    // provider scopes yields an empty set. An empty request is INVALID_REQUEST, asking for write
    // the client lacks is INVALID_SCOPE, and a client sharing no scope with the provider gives
    // TEMPORARILY_UNAVAILABLE.
    assertEquals(Utils.tokenize("read"), Utils.computeEffectiveScopeOrFail(Utils.tokenize("read"), Utils.tokenize("read admin"), READ_WRITE));
    assertEquals(Collections.emptySet(), Utils.computeEffectiveScopeOrFail(null, Utils.tokenize("admin"), Collections.emptySet()));
    assertScopeError(ErrorType.INVALID_SCOPE, Utils.tokenize("read write"), Utils.tokenize("read admin"));
    assertScopeError(ErrorType.INVALID_REQUEST, Collections.emptySet(), READ_WRITE);
    assertScopeError(ErrorType.TEMPORARILY_UNAVAILABLE, Utils.tokenize("read"), Utils.tokenize("admin"));
  }

  @Test
  public void credentialsComeOnlyFromAHeaderOfTheExpectedScheme() {
    // The decoded Basic value keeps every colon, and a Bearer value after two spaces is returned
    // as is. Another scheme, or a value with an inner space, gives null.
    String basic = "Basic " + Base64.getEncoder().encodeToString("app:s3cr:et".getBytes());
    assertEquals("app:s3cr:et", Utils.extractCredentialsFromAuthorizationHeader(basic, "Basic", "UTF-8"));
    assertEquals("abc", Utils.extractCredentialsFromAuthorizationHeader("Bearer  abc", "Bearer", "UTF-8"));
    assertNull(Utils.extractCredentialsFromAuthorizationHeader(basic, "Bearer", "UTF-8"));
    assertNull(Utils.extractCredentialsFromAuthorizationHeader("Bearer a b", "Bearer", "UTF-8"));
  }
}
