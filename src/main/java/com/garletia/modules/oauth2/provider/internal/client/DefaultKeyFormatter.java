package com.garletia.modules.oauth2.provider.internal.client;

import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;

/**
 * The key of a client is its id; the secret plays no part.
 */
public class DefaultKeyFormatter implements KeyFormatter {

  @Override
  public String format(final String clientId, final String clientSecret) {
    // Two clients with the same id share a key whatever their secrets. The later one replaces the
    // earlier.
    return clientId;
  }
}
