/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * A payload with its attributes.
 */
public class Message {

  private final TypedValue<Object> payload;
  private final TypedValue<Object> attributes;

  private Message(final Builder builder) {
    this.payload = new TypedValue<>(builder.payload);
    this.attributes = new TypedValue<>(builder.attributes);
  }

  public static Builder builder() {
    return new Builder();
  }

  public TypedValue<Object> getPayload() {
    return payload;
  }

  public TypedValue<Object> getAttributes() {
    return attributes;
  }

  public static class Builder {

    private Object payload;
    private Object attributes;

    public Builder nullValue() {
      this.payload = null;
      return this;
    }

    public Builder attributesValue(final Object attributes) {
      this.attributes = attributes;
      return this;
    }

    public Message build() {
      return new Message(this);
    }
  }
}
