/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.artifact;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The objects of an application, by name.
 */
public class Registry {

  private final Map<String, Object> objects = new ConcurrentHashMap<>();

  public void register(final String name, final Object object) {
    objects.put(name, object);
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> lookupByName(final String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  public <T> Collection<T> lookupAllByType(final Class<T> type) {
    return objects.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }
}
