/*
 * Drives PeriodRateLimiter directly with a limit of two failures in a one-second window. It checks
 * that blocking is per user, that a success clears the failure count and that the end of the
 * window lifts a block.
 */
package com.garletia.modules.oauth2.provider.api.ratelimit;

import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Operation.RESOURCE_OWNER_LOGIN;
import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Outcome.FAILURE;
import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Outcome.SUCCESS;

import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PeriodRateLimiterTest {

  private final PeriodRateLimiter rateLimiter = new PeriodRateLimiter();

  public PeriodRateLimiterTest() {
    rateLimiter.setMaximumFailureCount(2);
    rateLimiter.setDuration(1, TimeUnit.SECONDS);
  }

  private void fail(final String user, final int times) {
    for (int i = 0; i < times; i++) {
      rateLimiter.recordOperationOutcome(RESOURCE_OWNER_LOGIN, user, FAILURE);
    }
  }

  @Test(expected = RateLimitExceededException.class)
  public void theMaximumOfFailuresBlocksTheUser() throws Exception {
    // One failure still passes the check. The second reaches the maximum and blocks alice but not
    // bob, so the last check throws.
    fail("alice", 1);
    rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "alice");
    fail("alice", 1);
    rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "bob");
    rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "alice");
  }

  @Test
  public void aSuccessOrTheEndOfTheWindowUnblocks() throws Exception {
    // A success between the two failures leaves alice below the limit.
    fail("alice", 1);
    rateLimiter.recordOperationOutcome(RESOURCE_OWNER_LOGIN, "alice", SUCCESS);
    fail("alice", 1);
    rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "alice");

    fail("bob", 2);
    // Sleeping 1100 ms, 100 ms past the one-second window, lets bob pass again.
    Thread.sleep(1100);
    rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "bob");
  }
}
