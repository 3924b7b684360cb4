/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;

/**
 * What an operation gives back.
 */
public class Result<T, A> {

  /**
   * Unlike Mule's Result, attributes are never kept.
   */
  private final T output;

  private Result(final T output) {
    this.output = output;
  }

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  public Optional<T> getOutput() {
    return Optional.ofNullable(output);
  }

  public static class Builder<T, A> {

    private T output;

    public Builder<T, A> output(final T output) {
      this.output = output;
      return this;
    }

    public Result<T, A> build() {
      return new Result<>(output);
    }
  }
}
