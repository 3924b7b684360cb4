/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.extension.api.error;

/**
 * An error that an extension declares; implemented by the extension's error enum.
 */
public interface ErrorTypeDefinition<E extends Enum<E>> {
}
