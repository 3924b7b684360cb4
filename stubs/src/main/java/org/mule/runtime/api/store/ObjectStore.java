/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.store;

import java.io.Serializable;

/**
 * Values by key.
 */
public interface ObjectStore<T extends Serializable> {

  void open() throws ObjectStoreException;

  boolean contains(String key) throws ObjectStoreException;

  /**
   * @throws ObjectStoreException when the key is present already
   */
  void store(String key, T value) throws ObjectStoreException;

  /**
   * @throws ObjectStoreException when the key is absent
   */
  T retrieve(String key) throws ObjectStoreException;

  /**
   * @throws ObjectStoreException when the key is absent
   */
  T remove(String key) throws ObjectStoreException;
}
