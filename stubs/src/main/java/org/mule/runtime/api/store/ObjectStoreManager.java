/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.store;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One in-memory store per name, for the life of the process.
 */
public class ObjectStoreManager {

  private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();

  /**
   * @return the store of that name, created with these settings on the first call
   */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> ObjectStore<T> getOrCreateObjectStore(final String name,
                                                                        final ObjectStoreSettings settings) {
    return (ObjectStore<T>) stores.computeIfAbsent(name, n -> new InMemoryObjectStore<>(n, settings.getEntryTtl()));
  }

  private static final class InMemoryObjectStore<T extends Serializable> implements ObjectStore<T> {

    private final String name;
    private final long entryTtlNanos;
    private final Map<String, T> values = new ConcurrentHashMap<>();
    private final Map<String, Long> storedAt = new ConcurrentHashMap<>();

    private InMemoryObjectStore(final String name, final long entryTtlMillis) {
      this.name = name;
      this.entryTtlNanos = entryTtlMillis * 1_000_000L;
    }

    @Override
    public void open() {}

    @Override
    public synchronized boolean contains(final String key) {
      Long time = storedAt.get(key);
      if (time != null && entryTtlNanos > 0 && System.nanoTime() - time > entryTtlNanos) {
        values.remove(key);
        storedAt.remove(key);
      }
      return values.containsKey(key);
    }

    @Override
    public synchronized void store(final String key, final T value) throws ObjectStoreException {
      if (contains(key)) {
        // A key already present gives a plain ObjectStoreException here, whereas Mule throws its
        // subclass ObjectAlreadyExistsException.
        throw new ObjectStoreException(createStaticMessage("Key " + key + " is already in store " + name));
      }
      values.put(key, value);
      storedAt.put(key, System.nanoTime());
    }

    @Override
    public synchronized T retrieve(final String key) throws ObjectStoreException {
      failIfAbsent(key);
      return values.get(key);
    }

    @Override
    public synchronized T remove(final String key) throws ObjectStoreException {
      failIfAbsent(key);
      storedAt.remove(key);
      return values.remove(key);
    }

    private void failIfAbsent(final String key) throws ObjectStoreException {
      if (!contains(key)) {
        // An absent key gives a plain ObjectStoreException here, whereas Mule throws its subclass
        // ObjectDoesNotExistException.
        throw new ObjectStoreException(createStaticMessage("Key " + key + " is not in store " + name));
      }
    }
  }
}
