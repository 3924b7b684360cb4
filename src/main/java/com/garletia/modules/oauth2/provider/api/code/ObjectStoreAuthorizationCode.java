/*
 * Keeps authorization code holders in one object store, keyed by each holder's authorization code
 * string. Storing, lookup and removal go through the shared helpers of AbstractObjectStoreBacked.
 * The store comes in through setObjectStore, which has to run before any other call.
 */
package com.garletia.modules.oauth2.provider.api.code;

import com.garletia.modules.oauth2.provider.internal.AbstractObjectStoreBacked;

import org.mule.runtime.api.store.ObjectStore;

public class ObjectStoreAuthorizationCode extends AbstractObjectStoreBacked<AuthorizationCodeStoreHolder>
  implements AuthorizationCodeStore {

  public static final String AUTHORIZATION_CODE_PARTITION = "AuthorizationCodes";

  private ObjectStore authorizationCodeObjectStore;

  @Override
  public void store(final AuthorizationCodeStoreHolder authorizationCodeStoreHolder) {
    putInObjectStore(authorizationCodeStoreHolder.getAuthorizationCode(), authorizationCodeStoreHolder, authorizationCodeObjectStore);
  }

  @Override
  public AuthorizationCodeStoreHolder retrieve(final String code) {
    return getFromObjectStore(code, authorizationCodeObjectStore);
  }

  @Override
  public void remove(final String authorizationCode) {
    removeFromObjectStore(authorizationCode, authorizationCodeObjectStore);
  }

  public ObjectStore getAuthorizationCodeObjectStore()
  {
    return authorizationCodeObjectStore;
  }

  /**
   * Named setObjectStore, while the getter is getAuthorizationCodeObjectStore; both reach the same
   * field.
   */
  public void setObjectStore(ObjectStore authorizationCodeObjectStore) {
    this.authorizationCodeObjectStore = authorizationCodeObjectStore;
  }

}
