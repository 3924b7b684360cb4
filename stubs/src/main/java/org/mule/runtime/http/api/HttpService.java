/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.server.HttpServerFactory;

/**
 * The HTTP servers of an application.
 */
public class HttpService {

  private final HttpServerFactory serverFactory = new HttpServerFactory();

  public HttpServerFactory getServerFactory() {
    return serverFactory;
  }
}
