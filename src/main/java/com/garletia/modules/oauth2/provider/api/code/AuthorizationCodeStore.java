package com.garletia.modules.oauth2.provider.api.code;

/**
 * Storage for authorization codes, keyed by the code string that the holder carries.
 */
public interface AuthorizationCodeStore {

  /**
   * Store AuthorizationCode
   *
   * @param authorizationCodeStoreHolder
   */
  void store(AuthorizationCodeStoreHolder authorizationCodeStoreHolder);

  /**
   * Retrieve an AuthorizationCode
   *
   * @param code
   * @return
   */
  AuthorizationCodeStoreHolder retrieve(String code);

  /**
   * Remove an AuthorizationCode
   * @param authorizationCode
   */
  void remove(String authorizationCode);

}
