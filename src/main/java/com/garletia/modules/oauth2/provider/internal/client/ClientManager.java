/*
 * Sits over a ClientStore and adds the checks of the client operations: an optional duplicate
 * check before adding, and a NoSuchClientException when a removal finds nothing.
 */
package com.garletia.modules.oauth2.provider.internal.client;

import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientAlreadyExistsException;
import com.garletia.modules.oauth2.provider.api.client.ClientStore;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.Preconditions;

/**
 * Adds, finds and removes the clients of a {@link ClientStore}.
 */
public class ClientManager {

  private final ClientStore clientStore;

  public ClientManager(final ClientStore clientStore) {
    // Fails at construction, so every method can use the store without a null check.
    Preconditions.checkArgument(clientStore != null, "clientStore can't be null");
    this.clientStore = clientStore;
  }

  /**
   * Stores the client; one already stored under its id is replaced, unless failIfPresent is set.
   */
  public void addClient(final Client client, final boolean failIfPresent) throws ClientAlreadyExistsException {
    // The duplicate check looks the id up without a secret through isKnown; when failIfPresent is
    // false the store's addClient replaces any client under the same key.
    if (failIfPresent && isKnown(client.getClientId())) {
      throw new ClientAlreadyExistsException("Client already exists with id: " + client.getClientId());
    }
    clientStore.addClient(client);
  }

  public void removeClient(final String clientId, final String clientSecret) throws NoSuchClientException {
    // A null secret becomes the empty string before the key is formed.
    if (clientStore.removeClient(clientId, StringUtils.defaultString(clientSecret)) == null) {
      throw new NoSuchClientException("No client found with id: " + clientId);
    }
  }

  /**
   * @throws NoSuchClientException when the client is unknown
   */
  public Client getClient(final String clientId, final String clientSecret) throws NoSuchClientException {
    return clientStore.getClientById(clientId, clientSecret);
  }

  /**
   * Turns the store's NoSuchClientException into false; any other failure of the lookup still
   * propagates.
   */
  private boolean isKnown(final String clientId) {
    try {
      clientStore.getClientById(clientId);
      return true;
    } catch (NoSuchClientException e) {
      return false;
    }
  }
}
