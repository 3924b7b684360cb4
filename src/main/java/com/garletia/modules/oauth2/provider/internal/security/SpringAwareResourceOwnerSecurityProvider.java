/*
 * Adds a username and a role set to each authentication that the parent resource owner provider
 * accepts. After the parent succeeds, the username is read from the principal. Each configured
 * user details service is then asked for that user, and the authorities of every user found are
 * merged into one set of role names. The result keeps the principal and properties, has null
 * credentials, and carries the username and roles.
 */
package com.garletia.modules.oauth2.provider.internal.security;

import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.LdapUserDetails;

public class SpringAwareResourceOwnerSecurityProvider extends ResourceOwnerSecurityProvider {

  /**
   * Must not be null, since getRoles iterates it directly on every authentication.
   */
  private List<UserDetailsService> userDetailsServices;

  public SpringAwareResourceOwnerSecurityProvider(SecurityProvider delegate, List<UserDetailsService> userDetailsServices) {
    super(delegate);
    this.userDetailsServices = userDetailsServices;
  }

  public ResourceOwnerAuthentication authenticate(Authentication authentication)
      throws org.mule.runtime.api.security.SecurityException {

    Authentication authenticatedAuth = super.authenticate(authentication);
    String authenticatedAuthUsername = getUsername(authenticatedAuth);
    Set<String> authenticatedAuthRoles = getRoles(authenticatedAuthUsername);
    return new ResourceOwnerAuthentication.Builder()
        .withPrincipal(authenticatedAuth.getPrincipal())
        .withUsername(authenticatedAuthUsername)
        .withCredentials(null)
        .withRoles(authenticatedAuthRoles)
        .withProperties(authenticatedAuth.getProperties())
        .build();
  }

  /**
   * A Spring User or LDAP user details object gives its username. Any other principal is cast to
   * String, so a principal of another type raises ClassCastException.
   */
  private String getUsername(Authentication authentication) {
    Object user = authentication.getPrincipal();
    if (user instanceof User) {
      return ((User) user).getUsername();
    } else if (user instanceof LdapUserDetails) {
      return ((LdapUserDetails) user).getUsername();
    } else {
      return (String) user;
    }
  }

  /**
   * Returns an empty set when no service finds the user. Duplicate authority names across services
   * collapse in the set.
   */
  private Set<String> getRoles(String username) {
    Set<String> roles = new HashSet<>();
    UserDetails userDetails = null;

    for (UserDetailsService userDetailsService : this.userDetailsServices) {
      try {
        // A service that does not know the user throws UsernameNotFoundException. It is swallowed
        // so the remaining services are still consulted.
        userDetails = userDetailsService.loadUserByUsername(username);
      } catch (UsernameNotFoundException ignored) {
      }
      if (userDetails != null) {
        for (GrantedAuthority authority : userDetails.getAuthorities()) {
          roles.add(authority.getAuthority());
        }
      }
    }
    return roles;
  }
}
