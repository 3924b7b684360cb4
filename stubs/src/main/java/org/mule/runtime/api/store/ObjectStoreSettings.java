/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.store;

/**
 * How a store keeps its entries. Only the entry TTL changes what the in-memory stores of
 * {@link ObjectStoreManager} do: they drop an expired entry when it is next touched, so they need
 * no sweep, hold entries without bound and are never persistent.
 */
public final class ObjectStoreSettings {

  private final long entryTtl;

  private ObjectStoreSettings(final long entryTtl) {
    this.entryTtl = entryTtl;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return how long an entry lives, in milliseconds; 0 keeps it
   */
  public long getEntryTtl() {
    return entryTtl;
  }

  public static class Builder {

    private long entryTtl;

    public Builder entryTtl(final Long entryTtl) {
      this.entryTtl = entryTtl;
      return this;
    }

    public Builder expirationInterval(final Long expirationInterval) {
      return this;
    }

    public Builder persistent(final boolean persistent) {
      return this;
    }

    public Builder maxEntries(final Integer maxEntries) {
      return this;
    }

    public ObjectStoreSettings build() {
      return new ObjectStoreSettings(entryTtl);
    }
  }
}
