/*
 * Keeps clients in a Mule ObjectStore through the inherited put, get and remove helpers, each
 * keyed by the KeyFormatter from a client id and secret. The object store must be set through
 * setObjectStore before any client method runs, as none is created here.
 */
package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.internal.AbstractObjectStoreBacked;
import com.garletia.modules.oauth2.provider.internal.client.DefaultKeyFormatter;

import org.mule.runtime.api.store.ObjectStore;

/**
 * ObjectStore backed {@link ClientStore}; keys come from its {@link KeyFormatter}.
 */
public class ObjectStoreClientStore extends AbstractObjectStoreBacked<Client> implements ClientStore {

  private ObjectStore clientObjectStore;

  /**
   * The default key is the client id alone, so with it the secret given to a lookup or removal
   * does not change which client is found.
   */
  private KeyFormatter keyFormatter = new DefaultKeyFormatter();

  @Override
  public Client getClientById(final String clientId) throws NoSuchClientException {
    return getClientById(clientId, KeyFormatter.NO_SECRET);
  }

  @Override
  public Client getClientById(final String clientId, final String clientSecret) throws NoSuchClientException {
    final Client client = getFromObjectStore(keyFormatter.format(clientId, clientSecret), clientObjectStore);
    // A key absent from the store gives null from the helper, turned here into
    // NoSuchClientException.
    if (client == null) {
      throw new NoSuchClientException("No client found with id: " + clientId);
    }
    return client;
  }

  @Override
  public void addClient(final Client client) {
    putInObjectStore(keyFormatter.format(client.getClientId(), client.getSecret()), client, clientObjectStore);
  }

  @Override
  public Client removeClient(final String clientId, final String clientSecret) {
    return removeFromObjectStore(keyFormatter.format(clientId, clientSecret), clientObjectStore);
  }

  public void setObjectStore(final ObjectStore clientObjectStore) {
    this.clientObjectStore = clientObjectStore;
  }

  public ObjectStore getClientObjectStore() {
    return clientObjectStore;
  }

  public void setKeyFormatter(final KeyFormatter keyFormatter) {
    this.keyFormatter = keyFormatter;
  }
}
