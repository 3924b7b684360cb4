/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.extension.api.annotation.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Lists the errors that an operation can throw.
 */
public interface ErrorTypeProvider {

  Set<ErrorTypeDefinition> getErrorTypes();
}
