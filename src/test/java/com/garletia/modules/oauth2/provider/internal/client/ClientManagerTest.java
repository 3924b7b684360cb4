/*
 * Checks how ClientManager adds, replaces, looks up and removes clients in an
 * ObjectStoreClientStore backed by the in-memory "Clients" store. Every test uses client id "app"
 * and tells clients apart by their secret. JUnit makes a new instance for each test, and with it a
 * new ObjectStoreManager, so no client carries over between tests.
 */
package com.garletia.modules.oauth2.provider.internal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientAlreadyExistsException;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.modules.oauth2.provider.api.client.ObjectStoreClientStore;

import org.junit.Test;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class ClientManagerTest {

  private final ObjectStoreClientStore clientStore = new ObjectStoreClientStore();
  private final ClientManager clientManager = new ClientManager(clientStore);

  public ClientManagerTest() {
    // The settings set no entry TTL, so clients stay until they are removed.
    clientStore.setObjectStore(new ObjectStoreManager().getOrCreateObjectStore("Clients", ObjectStoreSettings.builder().build()));
  }

  private static Client client(final String secret) {
    return new Client("app", secret, ClientType.CONFIDENTIAL, null, null, null);
  }

  @Test
  public void aKnownIdIsReplacedUnlessFailIfPresent() {
    clientManager.addClient(client("first"), true);
    clientManager.addClient(client("second"), false);
    // The lookup with an empty secret finds the client, so the test expects the default key to
    // depend on the id alone.
    assertEquals("second", clientManager.getClient("app", "").getSecret());
    try {
      clientManager.addClient(client("third"), true);
      fail("a second client with the same id was added");
    } catch (ClientAlreadyExistsException e) {
      // The failed add must leave the stored client untouched.
      assertEquals("second", clientManager.getClient("app", "").getSecret());
    }
  }

  @Test(expected = NoSuchClientException.class)
  public void anUnknownClientCannotBeRemoved() {
    clientManager.addClient(client("secret"), true);
    clientManager.removeClient("app", null);
    // The first removal succeeds, so this second one finds no key and must throw.
    clientManager.removeClient("app", null);
  }

  @Test
  public void keysComeFromTheKeyFormatter() {
    // The formatter is set before adding, so the client is stored under "app:secret". A lookup
    // with "other" builds "app:other" and misses.
    clientStore.setKeyFormatter((clientId, clientSecret) -> clientId + ":" + clientSecret);
    clientManager.addClient(client("secret"), true);
    assertEquals("app", clientManager.getClient("app", "secret").getClientId());
    try {
      clientManager.getClient("app", "other");
      fail("a client was found under another secret");
    } catch (NoSuchClientException expected) {
      clientManager.removeClient("app", "secret");
    }
  }
}
