/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A map that keeps every value put under a key. As a {@link Map} it shows the last value of each
 * key; {@link #getAll(Object)} gives them all, in the order they were put.
 */
public class MultiMap<K, V> extends AbstractMap<K, V> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<K, List<V>> values = new LinkedHashMap<>();

  @Override
  public V put(final K key, final V value) {
    V previous = get(key);
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return previous;
  }

  @Override
  public V get(final Object key) {
    List<V> all = values.get(key);
    return all == null ? null : all.get(all.size() - 1);
  }

  /**
   * @return every value of the key, empty when it has none
   */
  public List<V> getAll(final K key) {
    return Collections.unmodifiableList(values.getOrDefault(key, Collections.emptyList()));
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return values.keySet().stream().map(k -> new SimpleImmutableEntry<>(k, get(k)))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
