/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.core.api.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The security providers of an application, by name.
 */
public class SecurityManager {

  private final Map<String, SecurityProvider> providers = new ConcurrentHashMap<>();

  public void addProvider(final SecurityProvider provider) {
    providers.put(provider.getName(), provider);
  }

  /**
   * @return the provider of that name, or null
   */
  public SecurityProvider getProvider(final String name) {
    return providers.get(name);
  }

  public void removeProvider(final String name) {
    providers.remove(name);
  }
}
