/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server.async;

public interface ResponseStatusCallback {

  void responseSendFailure(Throwable throwable);

  void responseSendSuccessfully();
}
