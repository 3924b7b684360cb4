/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.metadata;

public class TypedValue<T> {

  private final T value;

  public TypedValue(final T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
