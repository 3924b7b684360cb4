/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.meta;

public enum ExpressionSupport {
  SUPPORTED, NOT_SUPPORTED, REQUIRED
}
