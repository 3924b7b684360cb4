/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api;

import org.mule.runtime.api.metadata.MediaType;

public abstract class HttpHeaders {

  private HttpHeaders() {}

  public static final class Values {

    public static final MediaType APPLICATION_X_WWW_FORM_URLENCODED = MediaType.parse("application/x-www-form-urlencoded");

    private Values() {}
  }
}
