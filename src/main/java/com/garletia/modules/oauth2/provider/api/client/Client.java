package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.internal.processor.ClientSecretCredentials;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * OAuth2 Client. Clients must be registered with the Authorization Server to gain access to it.
 * 
 */
public final class Client implements Serializable, Component {

	/**
	 * Stored clients are deserialized against this value, so changing it makes existing serialized
	 * clients unreadable.
	 */
	private static final long serialVersionUID = -4691673785889272016L;

	/** Identifier that uniquely identifies the Client. */
	@Parameter
	@Expression(ExpressionSupport.SUPPORTED)
	private String clientId;

	/**
	 * Username
	 */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.SUPPORTED)
	private String principal;

	/** Client's name. */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.SUPPORTED)
	private String clientName;

	/** Client's description. */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.SUPPORTED)
	private String description;

	/** Client's secret. */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.SUPPORTED)
	private String secret;

	/** Client's redirect URIs. */
	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.SUPPORTED)
	private Set<String> clientRedirectUris;

	/**
	 * Client's authorized grant types.
	 */
	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.SUPPORTED)
	private Set<Constants.RequestGrantType> clientAuthorizedGrantTypes;

	/** Client's allowed scopes. */
	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.SUPPORTED)
	private Set<String> clientScopes;

	/** Type of the client. */
	@Parameter
	@Optional(defaultValue = "PUBLIC")
	private ClientType type;

	/**
	 * Cache containing precompiled patterns for registered redirect
	 * URIs.
	 */
	private transient ConcurrentMap<String, Pattern> redirectUriPatternCache;

  /**
   * These Component hooks keep no annotations or location, and every getter returns null.
   */
  @Override
  public void setAnnotations( Map<QName,Object> annotations )
  {
  }

  @Override
  public Location getRootContainerLocation()
  {
    return null;
  }

  @Override
  public Object getAnnotation( QName name )
  {
    return null;
  }

  @Override
  public Map<QName,Object> getAnnotations()
  {
    return null;
  }

  @Override
  public ComponentLocation getLocation()
  {
    return null;
  }
  
	/**
	 * Default constructor.
	 */
	public Client() {
		// The pattern cache is transient and not a parameter, so each constructor and readObject
		// must create it.
		this.redirectUriPatternCache = new ConcurrentHashMap<>();
		// Empty sets, as in the full constructor, so the addAll setters can use them.
		this.clientRedirectUris = new HashSet<String>();
		this.clientAuthorizedGrantTypes = new HashSet<Constants.RequestGrantType>();
		this.clientScopes = new HashSet<String>();
	}

	/**
	 * Full constructor.
	 * 
	 * @param clientId
	 * @param secret
	 * @param type
	 * @param clientRedirectUris
	 * @param clientAuthorizedGrantTypes
	 * @param clientScopes
	 */
	public Client(final String clientId, final String secret, final ClientType type,
			final Set<String> clientRedirectUris, final Set<Constants.RequestGrantType> clientAuthorizedGrantTypes,
			final Set<String> clientScopes) {

		// A null or empty id is rejected before any field is set.
		Preconditions.checkArgument(clientId != null && !clientId.isEmpty(), "id can't be empty");
		this.clientId = clientId;
		this.secret = secret;
		this.type = type;
		// A null set becomes an empty HashSet so the addAll setters and the lookups can use it. A
		// non-null set is stored as given.
		this.clientRedirectUris = clientRedirectUris == null ? new HashSet<String>() : clientRedirectUris;
		this.clientAuthorizedGrantTypes = clientAuthorizedGrantTypes == null ? new HashSet<Constants.RequestGrantType>()
				: clientAuthorizedGrantTypes;
		this.clientScopes = clientScopes == null ? new HashSet<String>() : clientScopes;

		this.redirectUriPatternCache = new ConcurrentHashMap<>();
	}

	/**
	 * If present, verify the {@link ClientSecretCredentials client
	 * credentials} to check if they were produced for this {@link Client}.
	 * 
	 * @param clientSecretCredentials
	 */
	public boolean isAuthenticatedBy(final ClientSecretCredentials clientSecretCredentials) {

		// A client with a blank secret is never authenticated. Otherwise the secret must match
		// exactly, including case.
		return StringUtils.isNotBlank(this.getSecret())
				&& StringUtils.equals(this.getSecret(), clientSecretCredentials.getClientSecret());
	}

	/**
	 * @return the identifier that uniquely identifies this Client.
	 */
	public String getClientId() {

		return this.clientId;
	}

	/**
	 * @return Client's name.
	 */
	public String getClientName() {

		return this.clientName;
	}

	/**
	 * Set the display name for the client that can be shown to users.
	 * 
	 * @param clientName
	 */
	public void setClientName(final String clientName) {

		this.clientName = clientName;
	}

	/**
	 * @return The client's friendly description.
	 */
	public String getDescription() {

		return this.description;
	}

	/**
	 * Sets the client's friendly description.
	 * 
	 * @param description
	 */
	public void setDescription(final String description) {

		this.description = description;
	}

	/**
	 * @return Client's secret.
	 */
	public String getSecret() {

		return this.secret;
	}

	/**
	 * Set the client's secret.
	 * 
	 * @param secret
	 */
	public void setSecret(final String secret) {

		this.secret = secret;
	}

	/**
	 * @return Return the client's redirect URI.
	 */
	public Set<String> getRedirectUris() {

		return this.clientRedirectUris;
	}

	/**
	 * Add the given redirect URIs to the client's redirect URIs.
	 * 
	 * @param redirectUris
	 */
	public void setRedirectUris(final Set<String> redirectUris) {

		// Adds to the existing set instead of replacing it, so earlier URIs are kept.
		this.clientRedirectUris.addAll(redirectUris);
	}

	/**
	 * @return Return the client's authorized grant types.
	 */
	public Set<Constants.RequestGrantType> getAuthorizedGrantTypes() {

		return this.clientAuthorizedGrantTypes;
	}

	/**
	 * @param authorizedGrantTypes
	 */
	public void setAuthorizedGrantTypes(final Set<Constants.RequestGrantType> authorizedGrantTypes) {

		// Adds to the existing grant types and never removes any.
		this.clientAuthorizedGrantTypes.addAll(authorizedGrantTypes);
	}

	/**
	 * @return Return the client's type.
	 */
	public ClientType getType() {

		return this.type;
	}

	/**
	 * Set the client's type.
	 * 
	 * @param type
	 */
	public void setType(final ClientType type) {

		this.type = type;
	}

	/**
	 * @return Return the client's scope.
	 */
	public Set<String> getScopes() {

		return this.clientScopes;
	}

	/**
	 * Add the given scopes to the client's scopes.
	 * 
	 * @param scopes
	 */
	public void setScopes(final Set<String> scopes) {

		// Adds to the existing scopes and never removes any.
		this.clientScopes.addAll(scopes);
	}

	/**
	 * @return the principal
	 */
	public String getPrincipal() {

		return this.principal;
	}

	/**
	 * @param principal
	 *            the principal to set
	 */
	public void setPrincipal(final String principal) {

		this.principal = principal;
	}

	/**
	 * @param clientId
	 *            the clientId to set
	 */
	public void setClientId(final String clientId) {

		this.clientId = clientId;
	}

	/**
	 * @return Return the client's redirect URI pattern cache.
	 */
	public ConcurrentMap<String, Pattern> getRedirectUriPatternCache() {

		return this.redirectUriPatternCache;
	}

	/**
	 * Specify the client's redirect URI pattern cache, useful for re-using
	 * shared patterns for a given subset of client attributes.
	 * 
	 * @param redirectUriPatternCache
	 *            the redirect URI pattern cache to set
	 */
	public void setRedirectUriPatternCache(ConcurrentMap<String, Pattern> redirectUriPatternCache) {

		// A null cache is allowed, and isValidRedirectUri then compiles each pattern on every
		// call.
		this.redirectUriPatternCache = redirectUriPatternCache;
	}

	/**
	 * Test whether the specified redirect URI is valid.
	 */
	public boolean isValidRedirectUri(final String testedRedirectUri) {

		// A blank candidate never matches, even against a "*" registration.
		if (StringUtils.isBlank(testedRedirectUri))
			return false;

		if ((this.clientRedirectUris == null) || this.clientRedirectUris.isEmpty())
			return false;

		// Any single matching registered URI is enough to return true.
		for (final String redirectUri : this.clientRedirectUris) {
			Pattern pattern = null;
			if (this.redirectUriPatternCache != null) {
				pattern = this.redirectUriPatternCache.get(redirectUri);
			}

			if (pattern == null) {
				// Quote the registered redirect URI literally and turn each *
				// into a regex wildcard.
				String redirectUriRegex = StringUtils.replace(Pattern.quote(redirectUri), "*", "\\E.*\\Q");
				pattern = Pattern.compile(redirectUriRegex);

				if (this.redirectUriPatternCache != null) {
					this.redirectUriPatternCache.put(redirectUri, pattern);
				}
			}
			if (pattern.matcher(testedRedirectUri).matches()) {
				return true;
			}
		}

		return false;
	}

	private void readObject(final ObjectInputStream s) throws java.lang.ClassNotFoundException, java.io.IOException {

		// Read in any hidden stuff
		s.defaultReadObject();

		// The transient cache is null after deserialization, so it is rebuilt empty.
		this.redirectUriPatternCache = new ConcurrentHashMap<>();
	}

	public boolean isGrantTypeAuthorized(final Constants.RequestGrantType grantType) {

		// A null grant-type set means no grant type is authorized.
		return (this.clientAuthorizedGrantTypes != null) && this.clientAuthorizedGrantTypes.contains(grantType);
	}

}
