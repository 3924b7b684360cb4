/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.entity;

public class EmptyHttpEntity implements HttpEntity {

  @Override
  public byte[] getBytes() {
    return new byte[0];
  }
}
