package com.garletia.modules.oauth2.provider.internal.client;

import com.garletia.modules.oauth2.provider.api.client.Client;

/**
 * Registering and removing clients, as a client store offers it.
 */
public interface ClientRegistration {

  /**
   * Stores the client, replacing one stored under the same key.
   *
   * @param client the client to store
   */
  void addClient(Client client);

  /**
   * @param clientId the client identifier
   * @param clientSecret the client secret, or {@code KeyFormatter.NO_SECRET}
   * @return the removed client, or null when there was none
   */
  Client removeClient(String clientId, String clientSecret);
}
