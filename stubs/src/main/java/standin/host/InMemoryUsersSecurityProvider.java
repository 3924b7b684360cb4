/*
 * Stand-in for the host runtime: a security provider of in-memory users, checked by Spring
 * Security's DaoAuthenticationProvider.
 */
package standin.host;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Authenticates a user name and password against the users of a {@link UserDetailsService}.
 */
final class InMemoryUsersSecurityProvider extends AbstractSecurityProvider {

  private final DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider();

  InMemoryUsersSecurityProvider(final String name, final UserDetailsService users) {
    super(name);
    authenticationProvider.setUserDetailsService(users);
  }

  @Override
  public boolean supports(final Class<?> authenticationType) {
    return DefaultMuleAuthentication.class.isAssignableFrom(authenticationType);
  }

  @Override
  public Authentication authenticate(final Authentication authentication) throws SecurityException {
    try {
      String username = authenticationProvider.authenticate(new UsernamePasswordAuthenticationToken(
          authentication.getPrincipal(), new String((char[]) authentication.getCredentials()))).getName();
      // Only the user name survives authentication here: the returned authentication has empty
      // credentials and none of the user's authorities.
      return new DefaultMuleAuthentication(new DefaultMuleCredentials(username, new char[0]));
    } catch (AuthenticationException e) {
      throw new SecurityException(createStaticMessage(e.getMessage()), e);
    }
  }
}
