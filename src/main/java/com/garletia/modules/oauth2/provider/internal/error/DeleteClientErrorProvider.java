/*
 * Answers the extension's error-type query with NO_SUCH_CLIENT alone.
 */
package com.garletia.modules.oauth2.provider.internal.error;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors that the delete-client operation throws.
 */
public class DeleteClientErrorProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Copied into a HashSet, so each call returns a new set a caller may change.
    return new HashSet<>(EnumSet.of(OAuth2ProviderError.NO_SUCH_CLIENT));
  }
}
