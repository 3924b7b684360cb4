/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.util;

import java.util.function.Supplier;

/**
 * A value computed by its supplier on the first get, and kept from then on.
 */
public class LazyValue<T> {

  private final Supplier<T> supplier;
  private volatile boolean computed;
  private T value;

  public LazyValue(final Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public synchronized T get() {
    if (!computed) {
      value = supplier.get();
      computed = true;
    }
    return value;
  }
}
