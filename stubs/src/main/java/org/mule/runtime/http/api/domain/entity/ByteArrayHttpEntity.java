/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.domain.entity;

public class ByteArrayHttpEntity implements HttpEntity {

  private final byte[] content;

  public ByteArrayHttpEntity(final byte[] content) {
    this.content = content;
  }

  @Override
  public byte[] getBytes() {
    return content;
  }
}
