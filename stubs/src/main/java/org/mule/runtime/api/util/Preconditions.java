/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.util;

public abstract class Preconditions {

  private Preconditions() {}

  /**
   * @throws IllegalArgumentException with the message when the condition is false
   */
  public static void checkArgument(final boolean condition, final String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
