/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.request;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public class HttpRequestContext {

  private final HttpRequest request;

  public HttpRequestContext(final HttpRequest request) {
    this.request = request;
  }

  public HttpRequest getRequest() {
    return request;
  }
}
