/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates servers and finds them again by name.
 */
public class HttpServerFactory {

  private final Map<String, HttpServer> servers = new ConcurrentHashMap<>();

  /**
   * Creates and starts a server on host and port; port 0 takes a free one.
   */
  public HttpServer create(final String name, final String host, final int port) throws IOException {
    HttpServer server = new HttpServer(host, port);
    servers.put(name, server);
    return server;
  }

  public HttpServer lookup(final String name) throws ServerNotFoundException {
    HttpServer server = servers.get(name);
    if (server == null) {
      throw new ServerNotFoundException(name);
    }
    return server;
  }
}
