/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * An error of an extension, of one of the types it declares.
 */
public class ModuleException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ErrorTypeDefinition<?> type;

  public ModuleException(final ErrorTypeDefinition<?> type, final Throwable cause) {
    super(cause);
    this.type = type;
  }

  public ModuleException(final String message, final ErrorTypeDefinition<?> type) {
    super(message);
    this.type = type;
  }

  public ErrorTypeDefinition<?> getType() {
    return type;
  }
}
