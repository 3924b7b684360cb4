/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * Builds a response: 200 with no headers and no body unless told otherwise.
 */
public class HttpResponseBuilder {

  private int statusCode = HttpStatus.OK.getStatusCode();
  private String reasonPhrase = HttpStatus.OK.getReasonPhrase();
  private final MultiMap<String, String> headers = new MultiMap<>();
  private HttpEntity entity = new EmptyHttpEntity();

  HttpResponseBuilder() {}

  public HttpResponseBuilder statusCode(final int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public HttpResponseBuilder reasonPhrase(final String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
    return this;
  }

  public HttpResponseBuilder addHeader(final String name, final String value) {
    headers.put(name, value);
    return this;
  }

  public HttpResponseBuilder entity(final HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpResponse build() {
    return new HttpResponse(statusCode, reasonPhrase, headers, entity);
  }
}
