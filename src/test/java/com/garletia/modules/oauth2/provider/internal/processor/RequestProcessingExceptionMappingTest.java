/*
 * Checks which OAuth error type each failure becomes when a request processor converts an
 * exception, including the token endpoint's own answer for an unknown client.
 */
package com.garletia.modules.oauth2.provider.internal.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException.ErrorType;
import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;
import com.garletia.modules.oauth2.provider.internal.token.InvalidGrantException;

import org.junit.Test;

public class RequestProcessingExceptionMappingTest {

  /**
   * Passing null works because the conversion needs no collaborator.
   */
  private final OAuth2ProviderRequestProcessor processor = new OAuth2ProviderRequestProcessor(null);

  private ErrorType errorOf(final Exception e) {
    return processor.convertToRequestProcessingException(e).getErrorType();
  }

  @Test
  public void failuresMapToOAuthErrors() {
    assertEquals(ErrorType.INVALID_GRANT, errorOf(new InvalidGrantException("used")));
    assertEquals(ErrorType.UNAUTHORIZED_CLIENT, errorOf(new NoSuchClientException("app")));
    assertEquals(ErrorType.RATE_LIMIT_EXCEEDED, errorOf(new RateLimitExceededException("limit")));
    // The IllegalArgumentException comes only as the cause, so the test expects the conversion to
    // look past the outer exception.
    assertEquals(ErrorType.INVALID_REQUEST, errorOf(new RuntimeException(new IllegalArgumentException("bad"))));
    // Any other exception falls back to SERVER_ERROR.
    assertEquals(ErrorType.SERVER_ERROR, errorOf(new IllegalStateException("broken")));
    RequestProcessingException wrapped = new RequestProcessingException(ErrorType.INVALID_SCOPE);
    // A RequestProcessingException found as the cause comes back as the same instance and keeps
    // INVALID_SCOPE.
    assertSame(wrapped, processor.convertToRequestProcessingException(new RuntimeException(wrapped)));
  }

  @Test
  public void theTokenEndpointCallsAnUnknownClientInvalid() {
    // The token processor maps an unknown client to INVALID_CLIENT, unlike the general processor,
    // which gives UNAUTHORIZED_CLIENT.
    assertEquals(ErrorType.INVALID_CLIENT, new TokenRequestProcessor(null)
        .convertToRequestProcessingException(new NoSuchClientException("app")).getErrorType());
  }
}
