/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

/**
 * The status, reason phrase and headers with which a listener answers.
 */
public class HttpListenerResponseAttributes {

  private final int statusCode;
  private final String reasonPhrase;
  private final MultiMap<String, String> headers;

  public HttpListenerResponseAttributes(final int statusCode, final String reasonPhrase,
                                        final MultiMap<String, String> headers) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
