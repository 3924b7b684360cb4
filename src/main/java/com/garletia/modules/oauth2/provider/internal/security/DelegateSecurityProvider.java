/*
 * Forwards the name, the supported authentication types and each authentication to the wrapped
 * provider unchanged. The wrapper therefore answers exactly as the wrapped provider does and adds
 * no checks of its own.
 */
package com.garletia.modules.oauth2.provider.internal.security;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.core.api.security.SecurityProvider;

/**
 * Hands each call to the provider it wraps.
 */
public class DelegateSecurityProvider implements SecurityProvider {

  private final SecurityProvider delegate;

  public DelegateSecurityProvider(final SecurityProvider delegate) {
    this.delegate = delegate;
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public boolean supports(final Class<?> authenticationType) {
    return delegate.supports(authenticationType);
  }

  @Override
  public Authentication authenticate(final Authentication authentication) throws SecurityException {
    return delegate.authenticate(authentication);
  }
}
