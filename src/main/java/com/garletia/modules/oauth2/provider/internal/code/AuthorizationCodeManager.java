package com.garletia.modules.oauth2.provider.internal.code;

import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStore;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStoreHolder;
import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.token.InvalidGrantException;

import org.mule.runtime.api.util.Preconditions;

/**
 * Issues authorization codes and lets each be consumed once.
 */
public class AuthorizationCodeManager {

  private final AuthorizationCodeStore authorizationCodeStore;

  public AuthorizationCodeManager(final AuthorizationCodeStore authorizationCodeStore) {
    // Fails at construction rather than when the first code is issued.
    Preconditions.checkArgument(authorizationCodeStore != null, "authorizationCodeStore can't be null");
    this.authorizationCodeStore = authorizationCodeStore;
  }

  /**
   * @return a new code, stored with the request it was issued for
   */
  public String issueAuthorizationCode(final AuthorizationRequest authorizationRequest) {
    // The code is returned only after it is stored, so a client cannot present it before it can be
    // found.
    final String authorizationCode = Utils.generateUniqueId();
    authorizationCodeStore.store(new AuthorizationCodeStoreHolder(authorizationCode, authorizationRequest));
    return authorizationCode;
  }

  /**
   * Synchronized so that two requests with the same code cannot both consume it.
   *
   * @throws InvalidGrantException when the code is unknown, expired or used already
   */
  public synchronized AuthorizationCodeStoreHolder consumeAuthorizationCode(final String authorizationCode)
      throws InvalidGrantException {
    // Absent covers codes never issued, codes already consumed and codes the store has expired.
    final AuthorizationCodeStoreHolder holder = authorizationCodeStore.retrieve(authorizationCode);
    if (holder == null) {
      throw new InvalidGrantException("Invalid or expired authorization code");
    }
    // Removed before returning, so the same code can never be exchanged twice through this
    // manager.
    authorizationCodeStore.remove(authorizationCode);
    return holder;
  }
}
