package com.garletia.modules.oauth2.provider.internal;

import java.io.Serializable;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Base of the stores that keep their values in an {@link ObjectStore}; a failure of the store
 * becomes a {@link MuleRuntimeException}.
 */
public abstract class AbstractObjectStoreBacked<T extends Serializable> {

  /**
   * A value already stored under the key is replaced.
   */
  @SuppressWarnings("unchecked")
  protected void putInObjectStore(final String key, final T value, final ObjectStore objectStore) {
    // ObjectStore.store fails on a key that already exists, so the old value is removed first.
    try {
      // The check and the removal are separate calls. Callers that need the replace to be atomic
      // must serialize their writes.
      if (objectStore.contains(key)) {
        objectStore.remove(key);
      }
      objectStore.store(key, value);
    } catch (ObjectStoreException e) {
      throw storeFailure(key, e);
    }
  }

  /**
   * @return the value stored under the key, or null when there is none
   */
  @SuppressWarnings("unchecked")
  protected T getFromObjectStore(final String key, final ObjectStore objectStore) {
    try {
      // Checked first because retrieve fails on an absent key. This turns that case into null.
      return objectStore.contains(key) ? (T) objectStore.retrieve(key) : null;
    } catch (ObjectStoreException e) {
      throw storeFailure(key, e);
    }
  }

  /**
   * @return the value removed, or null when there was none
   */
  @SuppressWarnings("unchecked")
  protected T removeFromObjectStore(final String key, final ObjectStore objectStore) {
    try {
      // Checked first because remove fails on an absent key.
      return objectStore.contains(key) ? (T) objectStore.remove(key) : null;
    } catch (ObjectStoreException e) {
      throw storeFailure(key, e);
    }
  }

  private MuleRuntimeException storeFailure(final String key, final ObjectStoreException e) {
    // The key is part of the message, so it shows up in logs of the failure.
    return new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Object store failure for key: " + key), e);
  }
}
