/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server;

/**
 * Holds a handler that a server serves.
 */
@FunctionalInterface
public interface RequestHandlerManager {

  /**
   * The server no longer serves the handler.
   */
  void dispose();
}
