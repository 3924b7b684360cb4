/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.extension.api.security;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;

/**
 * Authenticates through the named providers of the {@link SecurityManager} and keeps the result.
 */
public class AuthenticationHandler {

  private final SecurityManager securityManager;
  private Authentication authentication;

  public AuthenticationHandler(final SecurityManager securityManager) {
    this.securityManager = securityManager;
  }

  /**
   * The first of the named providers that supports the authentication's class authenticates it.
   *
   * @throws SecurityProviderNotFoundException when a name is not registered
   * @throws UnknownAuthenticationTypeException when no named provider supports the authentication
   * @throws SecurityException whose cause is the provider's failure
   */
  public void setAuthentication(final List<String> securityProviders, final Authentication authentication)
      throws SecurityProviderNotFoundException, UnknownAuthenticationTypeException, SecurityException {
    for (String name : securityProviders) {
      if (securityManager.getProvider(name) == null) {
        throw new SecurityProviderNotFoundException(createStaticMessage("No security provider named " + name));
      }
    }
    for (String name : securityProviders) {
      SecurityProvider provider = securityManager.getProvider(name);
      if (provider.supports(authentication.getClass())) {
        try {
          this.authentication = provider.authenticate(authentication);
        } catch (Exception e) {
          throw new SecurityException(createStaticMessage("Authentication failed: " + e.getMessage()), e);
        }
        return;
      }
    }
    throw new UnknownAuthenticationTypeException(createStaticMessage("No security provider supports "
        + authentication.getClass().getName()));
  }

  public Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }
}
