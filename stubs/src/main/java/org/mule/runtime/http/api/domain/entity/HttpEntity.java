/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;

public interface HttpEntity {

  byte[] getBytes() throws IOException;
}
