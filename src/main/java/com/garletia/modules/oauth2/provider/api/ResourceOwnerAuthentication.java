/*
 * Carries an authenticated resource owner's principal, username, credentials, roles and
 * properties, built only through the nested Builder, whose collections the private constructor
 * copies. All fields are final, and setProperties answers with a new instance built from this
 * one's values instead of altering it.
 */
package com.garletia.modules.oauth2.provider.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.security.Authentication;

/**
 * The resource owner that a security provider authenticated; it is stored with the tokens granted
 * on the owner's behalf. Roles are never null.
 */
public class ResourceOwnerAuthentication implements Authentication, Serializable {

  private static final long serialVersionUID = 4153076829420372934L;

  private final Object principal;
  private final String username;
  private final Object credentials;
  private final Set<String> roles;
  private final Map<String, Object> properties;

  /**
   * A null roles set or properties map becomes an empty one, so getProperties never returns null
   * either.
   */
  private ResourceOwnerAuthentication(final Builder builder) {
    this.principal = builder.principal;
    this.username = builder.username;
    this.credentials = builder.credentials;
    // Copies, so the stored owner is serializable whatever collections the provider handed in.
    this.roles = builder.roles == null ? new HashSet<>() : new HashSet<>(builder.roles);
    this.properties = builder.properties == null ? new HashMap<>() : new HashMap<>(builder.properties);
  }

  @Override
  public Object getCredentials() {
    return credentials;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Authentication setProperties(final Map<String, Object> properties) {
    // Builds a new instance with the same principal, username, credentials and roles and the given
    // properties, leaving this one as it was; a null map gives empty properties.
    return new Builder().withPrincipal(principal).withUsername(username).withCredentials(credentials).withRoles(roles)
        .withProperties(properties).build();
  }

  public String getUsername() {
    return username;
  }

  public Set<String> getRoles() {
    return roles;
  }

  /**
   * A builder for instances of {@link ResourceOwnerAuthentication}.
   */
  public static class Builder {

    private Object principal;
    private String username;
    private Object credentials;
    private Set<String> roles;
    private Map<String, Object> properties;

    public Builder withPrincipal(final Object principal) {
      this.principal = principal;
      return this;
    }

    public Builder withUsername(final String username) {
      this.username = username;
      return this;
    }

    public Builder withCredentials(final Object credentials) {
      this.credentials = credentials;
      return this;
    }

    public Builder withRoles(final Set<String> roles) {
      this.roles = roles;
      return this;
    }

    public Builder withProperties(final Map<String, Object> properties) {
      this.properties = properties;
      return this;
    }

    /**
     * Each build copies the builder's current collections, so one builder can build several
     * instances and later changes to a set or map handed in do not reach them.
     */
    public ResourceOwnerAuthentication build() {
      return new ResourceOwnerAuthentication(this);
    }
  }
}
