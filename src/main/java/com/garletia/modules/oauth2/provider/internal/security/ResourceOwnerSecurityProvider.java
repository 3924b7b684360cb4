/*
 * Turns a successful authentication by the parent delegate-based provider into a resource owner
 * authentication. The principal and properties from the parent's result are carried over, and
 * credentials are set to null. Exceptions from the parent's authenticate are not caught here.
 */
package com.garletia.modules.oauth2.provider.internal.security;

import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.SecurityProvider;

public class ResourceOwnerSecurityProvider extends DelegateSecurityProvider {

  public ResourceOwnerSecurityProvider(SecurityProvider delegate) {
    super(delegate);
  }

  public ResourceOwnerAuthentication authenticate(Authentication authentication)
      throws org.mule.runtime.api.security.SecurityException {
    Authentication authenticatedAuth = super.authenticate(authentication);
    // Because credentials are nulled, the returned object never hands the submitted secret back to
    // callers.
    return new ResourceOwnerAuthentication.Builder()
        .withPrincipal(authenticatedAuth.getPrincipal())
        .withCredentials(null)
        .withProperties(authenticatedAuth.getProperties())
        .build();
  }
}
