/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.sdk.api.meta;

public enum JavaVersion {
  JAVA_8, JAVA_11, JAVA_17
}
