/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server.async;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

@FunctionalInterface
public interface HttpResponseReadyCallback {

  void responseReady(HttpResponse response, ResponseStatusCallback responseStatusCallback);
}
