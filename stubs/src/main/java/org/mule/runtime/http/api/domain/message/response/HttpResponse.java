/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * HttpResponse is a class in this stub, not an interface as in Mule; only the builder creates one.
 */
public class HttpResponse {

  private final int statusCode;
  private final String reasonPhrase;
  private final MultiMap<String, String> headers;
  private final HttpEntity entity;

  HttpResponse(final int statusCode, final String reasonPhrase, final MultiMap<String, String> headers,
               final HttpEntity entity) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.headers = headers;
    this.entity = entity;
  }

  public static HttpResponseBuilder builder() {
    return new HttpResponseBuilder();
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

  public HttpEntity getEntity() {
    return entity;
  }
}
