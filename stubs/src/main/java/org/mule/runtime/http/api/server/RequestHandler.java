/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

@FunctionalInterface
public interface RequestHandler {

  void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback);
}
