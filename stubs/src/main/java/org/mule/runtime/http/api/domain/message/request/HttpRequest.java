/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.message.request;

import java.util.Collection;
import java.util.Locale;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * A received request: header names are kept in lower case, query parameters decoded.
 */
public class HttpRequest {

  private final String method;
  private final String path;
  private final MultiMap<String, String> headers;
  private final MultiMap<String, String> queryParams;
  private final HttpEntity entity;

  public HttpRequest(final String method, final String path, final MultiMap<String, String> headers,
                     final MultiMap<String, String> queryParams, final HttpEntity entity) {
    this.method = method;
    this.path = path;
    this.headers = headers;
    this.queryParams = queryParams;
    this.entity = entity;
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  /**
   * @return the last value of the header, or null
   */
  public String getHeaderValueIgnoreCase(final String name) {
    return headers.get(name.toLowerCase(Locale.ROOT));
  }

  public Collection<String> getHeaderValuesIgnoreCase(final String name) {
    return headers.getAll(name.toLowerCase(Locale.ROOT));
  }

  public MultiMap<String, String> getQueryParams() {
    return queryParams;
  }

  public HttpEntity getEntity() {
    return entity;
  }
}
