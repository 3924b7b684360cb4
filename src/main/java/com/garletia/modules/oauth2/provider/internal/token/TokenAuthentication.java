/*
 * Holds a token to validate, plus optional required scopes and resource owner roles. Once the
 * token is validated, the matching stored token holder is attached. Instances come only from the
 * nested Builder, which rejects a null token. Setting new properties yields a new instance rather
 * than altering this one. Principal and credentials are always null, so identity data must be read
 * through the token holder or properties.
 */
package com.garletia.modules.oauth2.provider.internal.token;

import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.Preconditions;

public class TokenAuthentication implements Authentication {

    private String token;
    private Map<String, Object> properties;
    private Set<String> scopes;
    private Set<String> resourceOwnerRoles;
    private AccessTokenStoreHolder tokenHolder;

    private TokenAuthentication(Builder builder) {
        this.token = builder.token;
        this.tokenHolder = builder.tokenHolder;
        this.scopes = builder.scopes;
        this.resourceOwnerRoles = builder.resourceOwnerRoles;
        this.properties = builder.properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field of an existing authentication into a fresh builder, so a caller can
     * replace one field before building. TokenSecurityProvider uses this to attach the token
     * holder.
     */
    public static Builder builder(TokenAuthentication tokenAuthentication) {
        return new Builder()
            .withScopes(tokenAuthentication.getScopes())
            .withResourceOwnerRoles(tokenAuthentication.getResourceOwnerRoles())
            .withProperties(tokenAuthentication.getProperties())
            .withToken(tokenAuthentication.getToken())
            .withTokenHolder(tokenAuthentication.getTokenHolder());
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    @Override
    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /**
     * Returns a new authentication with the given properties and all other fields copied, leaving
     * this instance unchanged. The passed map is kept by reference, not copied.
     */
    @Override
    public Authentication setProperties(Map<String, Object> properties) {
        return new Builder()
            .withToken(this.token)
            .withTokenHolder(this.tokenHolder)
            .withScopes(this.scopes)
            .withResourceOwnerRoles(this.resourceOwnerRoles)
            .withProperties(properties)
            .build();
    }

    public String getToken() {
        return token;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public Set<String> getResourceOwnerRoles() {
        return resourceOwnerRoles;
    }

    public AccessTokenStoreHolder getTokenHolder() {
        return tokenHolder;
    }

    public static class Builder {
        private String token;
        private AccessTokenStoreHolder tokenHolder;
        private Set<String> scopes;
        private Set<String> resourceOwnerRoles;
        /**
         * Defaults to an empty map, so an authentication built without properties returns an empty
         * map rather than null. Calling withProperties(null) replaces the default with null.
         */
        private Map<String, Object> properties = new HashMap<>();

        public TokenAuthentication.Builder withToken(String token) {
            this.token = token;
            return this;
        }

        public TokenAuthentication.Builder withProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        public TokenAuthentication.Builder withScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public TokenAuthentication.Builder withResourceOwnerRoles(Set<String> resourceOwnerRoles) {
            this.resourceOwnerRoles = resourceOwnerRoles;
            return this;
        }

        public TokenAuthentication.Builder withTokenHolder(AccessTokenStoreHolder tokenHolder) {
            this.tokenHolder = tokenHolder;
            return this;
        }

        /**
         * Only the token is required. Scopes, roles and holder may stay null, and
         * TokenSecurityProvider treats null or empty scopes and roles as no requirement. A null
         * token fails here with an argument error.
         */
        public TokenAuthentication build() {
            Preconditions.checkArgument(token != null, "Token must not be null in TokenAuthentication");
            return new TokenAuthentication(this);
        }
    }
}
