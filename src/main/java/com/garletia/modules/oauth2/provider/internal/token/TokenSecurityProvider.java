/*
 * Mule security provider that checks a TokenAuthentication against the tokens managed by a
 * TokenManager. First, the token must be found and not expired. Next, any requested resource owner
 * roles must overlap the roles stored with the token. Then any requested scopes must all be among
 * the granted scopes. On success it returns a copy of the incoming authentication with the stored
 * holder attached. Token and role failures throw the unauthorized exception, and scope failures
 * throw the forbidden one.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.internal.OAuth2ProviderSecurityException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;

public class TokenSecurityProvider extends AbstractSecurityProvider {

    public static final String NAME = "tokenSecurityProvider";
    private TokenManager tokenManager;

    /**
     * Registers under the prefix joined to NAME with a dot. For example, prefix "api" gives
     * "api.tokenSecurityProvider".
     */
    public TokenSecurityProvider(String namePrefix, TokenManager tokenManager) {
        super(namePrefix + "." + NAME);
        this.tokenManager = tokenManager;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return TokenAuthentication.class.isAssignableFrom(aClass);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws org.mule.runtime.api.security.SecurityException {
        // Guards the cast below, so any other Authentication type fails with a provider security
        // exception.
        if (!supports(authentication.getClass())) {
            throw new OAuth2ProviderSecurityException("Provider can't authenticate token class");
        }

        TokenAuthentication tokenAuthentication = (TokenAuthentication) authentication;

        String accessTokenToValidate = tokenAuthentication.getToken();
        AccessTokenStoreHolder storedTokenHolder = tokenManager.getNonExpiredAccessTokenHolder(accessTokenToValidate);
        if (storedTokenHolder == null) {
            throw new UnauthorizedSecurityException(String.format("The token received: %s , is not valid", accessTokenToValidate));
        }

        Set<String> resourceOwnerRoles = tokenAuthentication.getResourceOwnerRoles();
        // Roles pass if at least one requested role is among the stored owner's roles. With no
        // stored owner the set is empty, so any requested role fails. For example, requested
        // {admin, user} against stored {user} passes.
        if (CollectionUtils.isNotEmpty(resourceOwnerRoles)) {
            Set<String> savedResourceOwnerRoles = storedTokenHolder.getResourceOwnerAuthentication() == null ? Collections.emptySet() : storedTokenHolder.getResourceOwnerAuthentication().getRoles();
            if (CollectionUtils.intersection(resourceOwnerRoles, savedResourceOwnerRoles).isEmpty()) {
                throw new UnauthorizedSecurityException("Resource owner roles do not match");
            }
        }

        Set<String> scopesToValidate = tokenAuthentication.getScopes();
        // Unlike roles, scopes pass only if every required scope was granted; an empty request
        // skips the check.
        if (CollectionUtils.isNotEmpty(scopesToValidate)) {
            Set<String> savedScopesSet = new HashSet<>(storedTokenHolder.getAccessToken().getScopes());
            if (!savedScopesSet.containsAll(scopesToValidate)) {
                throw new ForbiddenSecurityException("Scopes do not match");
            }
        }

        // The holder was found by this same token, so this compares the requested string with the
        // stored token's own value.
        Token savedToken = storedTokenHolder.getAccessToken();
        if (!accessTokenToValidate.equals(savedToken.getAccessToken())) {
            throw new UnauthorizedSecurityException("Tokens do not match");
        }

        // Rebuilds from the request, so the required scopes, roles and properties are kept, with
        // the validated holder attached.
        return TokenAuthentication.builder(tokenAuthentication).withTokenHolder(storedTokenHolder).build();
    }
}
