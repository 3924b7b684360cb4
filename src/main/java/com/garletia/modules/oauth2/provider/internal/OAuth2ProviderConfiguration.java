/*
 * Mule extension configuration that turns the OAuth2 provider settings into a running provider.
 * The runtime calls initialise first: it fills in the provider name, parses the grant types and
 * scopes, and rejects inconsistent settings. Then start looks up the HTTP server named by
 * listenerConfig. It builds the client, authorization code and token stores and the managers that
 * wrap them, and registers a TokenSecurityProvider with the security manager. It bundles all of
 * this into one OAuthConfiguration and hands it to each request handler generator. Finally stop
 * removes that security provider and disposes the generators, so it relies on state that only
 * start sets.
 */
package com.garletia.modules.oauth2.provider.internal;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientStore;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;
import com.garletia.modules.oauth2.provider.api.client.ObjectStoreClientStore;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStore;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationConfig;
import com.garletia.modules.oauth2.provider.api.code.ObjectStoreAuthorizationCode;
import com.garletia.modules.oauth2.provider.api.ratelimit.PeriodRateLimiter;
import com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter;
import com.garletia.modules.oauth2.provider.api.token.ObjectStoreAccessAndRefreshTokenStore;
import com.garletia.modules.oauth2.provider.api.token.ObjectStoreAccessTokenStore;
import com.garletia.modules.oauth2.provider.api.token.TokenConfig;
import com.garletia.modules.oauth2.provider.api.token.TokenStore;
import com.garletia.modules.oauth2.provider.api.token.generator.TokenGeneratorDefaultStrategy;
import com.garletia.modules.oauth2.provider.api.token.generator.TokenGeneratorStrategy;
import com.garletia.modules.oauth2.provider.internal.client.ClientManager;
import com.garletia.modules.oauth2.provider.internal.client.DefaultKeyFormatter;
import com.garletia.modules.oauth2.provider.internal.code.AuthorizationCodeManager;
import com.garletia.modules.oauth2.provider.internal.config.IllegalConfigurationException;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;
import com.garletia.modules.oauth2.provider.internal.generator.AuthorizationHandlerGenerator;
import com.garletia.modules.oauth2.provider.internal.generator.CreateAccessTokenHandlerGenerator;
import com.garletia.modules.oauth2.provider.internal.generator.RequestHandlerGenerator;
import com.garletia.modules.oauth2.provider.internal.security.ResourceOwnerSecurityProvider;
import com.garletia.modules.oauth2.provider.internal.security.SpringAwareResourceOwnerSecurityProvider;
import com.garletia.modules.oauth2.provider.internal.token.TokenManager;
import com.garletia.modules.oauth2.provider.internal.token.TokenSecurityProvider;
import com.garletia.modules.oauth2.provider.internal.token.generator.AbstractRefreshTokenStrategy;
import com.garletia.modules.oauth2.provider.internal.token.generator.ObjectStoreAwareRefreshTokenStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.ServerNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Configuration for the Oauth2 provider.
 */
@Configuration
@Operations(OAuth2ProviderOperations.class)
public class OAuth2ProviderConfiguration implements Initialisable, Startable, Stoppable {

  /**
   * Used only to log at debug level when looking up the custom key formatter fails and the default
   * formatter is used instead.
   */
  private static final Logger logger = LoggerFactory.getLogger(OAuth2ProviderConfiguration.class);
  /**
   * Rebuilt on every start, one list per provider configuration; stop disposes this
   * configuration's list.
   */
  private List<? extends RequestHandlerGenerator> requestHandlerGenerators;
  /**
   * Percentage of an entry TTL used as the object store expiration interval; for the 600000 ms
   * authorization code TTL this gives 600000 * 10 / 100 = 60000 ms.
   */
  private static final int EXPIRATION_INTERVAL_PERCENTAGE = 10;
  /**
   * 86400 seconds, i.e. 86400000 ms: the entry TTL of the default refresh token partition.
   */
  private static final long DEFAULT_TOKEN_OS_ENTRY_TTL_MS = TimeUnit.SECONDS.toMillis(86400);
  /**
   * 600 seconds, i.e. 600000 ms: the entry TTL of the default authorization code partition.
   */
  private static final long DEFAULT_AUTHORIZATION_CODE_OS_ENTRY_TTL_MS = TimeUnit.SECONDS.toMillis(600);
  /**
   * Each default partition this class creates, for clients, authorization codes, access tokens and
   * refresh tokens, is requested with this persistence setting.
   */
  private static final boolean DEFAULT_PERSISTENCE_SETTING = true;
  /**
   * Passed to Utils.tokenize when splitting scopesString and defaultScopesString in initialise.
   */
  private static final String DEFAULT_VALUES_DELIMITER = ",";

  public static String WWW_AUTHENTICATE_HEADER_VALUE = "Bearer realm=\"OAuth2 Client Realm\"";

  // The unique name of this oauth2 provider.
  @RefName
  private String name;

  // The name of this oauth2-provider. Defaults to its object identifier
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  private String providerName;

  // Name of the listener config that this oauth provider should use for listening to incoming requests.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ConfigReference(namespace = "HTTP", name = "LISTENER_CONFIG")
  private String listenerConfig;
  
  // No. of client validations allowed per period
  @Parameter
  @Optional
  @NullSafe(defaultImplementingType = PeriodRateLimiter.class)
  private RateLimiter clientValidationRateLimiter;

  // Client store
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @Alias("clientStore")
  @ObjectStoreReference
  private ObjectStore clientStoreObjectStore;

  
  // The name of a configured security provider to be used for resource owner password validation through the API.
  @Parameter
  @Optional
  @Alias("resourceOwnerSecurityProvider")
  private String resourceOwnerSecurityProvider;

  // The name of a configured security provider to be used for client credentials validation through the API.
  @Parameter
  @Optional
  @Alias("clientSecurityProvider")
  private String clientSecurityProvider;

  //TokenGeneratorStrategy to generate access token
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @ParameterDsl(allowInlineDefinition = false)
  @NullSafe(defaultImplementingType = TokenGeneratorDefaultStrategy.class)
  private TokenGeneratorStrategy tokenGeneratorStrategy;

  // The list of grant types supported by this provider (Grant Type as defined in RFC 6749).
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "AUTHORIZATION_CODE")
  @Alias("supportedGrantTypes")
  private String supportedGrantTypesString;

  // The list of scopes this provider includes.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @Alias("scopes")
  private String scopesString;

  // The list of scopes that are granted by default.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @Alias("defaultScopes")
  private String defaultScopesString;

  // The configuration for the generation of access tokens.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @NullSafe
  private TokenConfig tokenConfig;

  // The configuration for the {@code authorization_code} grant type.
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @NullSafe
  private AuthorizationConfig authorizationConfig;

  // The list of clients managed by this provider.
  @Parameter
  @Optional
  @NullSafe
  private List<Client> clients;

  /**
   * Resolved by name; it gets or creates the default partitions whenever the user supplies no
   * store of their own.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  /**
   * Used to resolve the named resource owner and client security providers, to register the token
   * security provider in start and to remove it in stop.
   */
  @Inject
  @Named("_muleSecurityManager")
  private org.mule.runtime.core.api.security.SecurityManager securityManager;

  /**
   * Its server factory resolves listenerConfig to the HTTP server placed in the runtime
   * configuration.
   */
  @Inject
  private HttpService httpService;

  /**
   * Searched for UserDetailsService beans and for a custom key formatter bean by name.
   */
  @Inject
  private Registry registry;

  /**
   * Like the other fields down to authorizationCodeStore, this stays null until start runs
   * createConfiguration.
   */
  private OAuthConfiguration oAuthConfiguration;
  private TokenManager tokenManager;
  /**
   * Holds either an access-only store or an access-and-refresh store; initializeTokenStore picks
   * one from the type of the refresh token strategy.
   */
  private TokenStore tokenStore;
  private TokenSecurityProvider tokenSecurityProvider;
  /**
   * Created after the client store and before the configured clients are added, because
   * addClientsToStore writes through it.
   */
  private ClientManager clientManager;
  private ClientStore clientStore;
  private AuthorizationCodeStore authorizationCodeStore;

  /**
   * Parsed in initialise before the security provider checks, because
   * isResourceOwnerSecurityProvidedNeeded reads it.
   */
  private Set<Constants.ProviderGrantType> supportedGrantTypes;
  /**
   * This set and defaultScopes are empty rather than null when the matching string is not
   * configured.
   */
  private Set<String> scopes;
  private Set<String> defaultScopes;

  /**
   * Runs before start and fails fast with IllegalConfigurationException, so bad settings never
   * reach store creation or HTTP server lookup.
   */
  @Override
  public void initialise() {
    // Falls back to the @RefName of this configuration, which is the name used in the listener
    // lookup error and in the runtime configuration.
    if (providerName == null) {
      providerName = name;
    }

    supportedGrantTypes = Utils.parseProviderGrantTypes(supportedGrantTypesString);

    // Example: with supportedGrantTypes {CLIENT_CREDENTIALS} no resource owner provider is needed,
    // but {AUTHORIZATION_CODE} or {CLIENT_CREDENTIALS, AUTHORIZATION_CODE} requires one.
    if (resourceOwnerSecurityProvider == null && isResourceOwnerSecurityProvidedNeeded()) {
      throw new IllegalConfigurationException(String.format("A Resource Owner Security Provided should be configured unless %s is the "
          + "only supported grant type", Constants.ProviderGrantType.CLIENT_CREDENTIALS));
    }
    
    // Only confidential clients whose secret is null or blank require a client security provider;
    // public clients never trigger this error.
    if (clientSecurityProvider == null && isClientSecurityProviderNeeded() ) {
      throw new IllegalConfigurationException(String.format("A Client Security Provided should be configured unless only %s clients"
          + " are used or %s with secrets set", ClientType.PUBLIC, ClientType.CONFIDENTIAL));
    }

    // Turning a missing string into an empty set means the subset check below and the runtime
    // configuration do not receive null.
    scopes = scopesString != null ? Utils.tokenize(scopesString, DEFAULT_VALUES_DELIMITER) : new HashSet<>();
    defaultScopes = defaultScopesString != null ? Utils.tokenize(defaultScopesString, DEFAULT_VALUES_DELIMITER) : new HashSet<>();

    // Example: scopes "read,write" with default scopes "read" passes, default scopes "admin"
    // fails, and with no scopes configured any non-empty default scopes fail.
    if (!scopes.containsAll(defaultScopes)) {
      throw new IllegalConfigurationException("Error configuring default scopes. Default scopes should be a subset of the "
          + "configured scopes for the OAuth provider.");
    }
  }

  /**
   * The listener lookup comes before createConfiguration, so a missing listener config fails start
   * before any store is opened or any security provider is registered.
   */
  @Override
  public void start() throws MuleException {

    // The authorization handler generator is run before the access token generator in the loop
    // below; stop disposes this same list.
    requestHandlerGenerators = Arrays.asList(new AuthorizationHandlerGenerator(),
        new CreateAccessTokenHandlerGenerator());

    HttpServer httpServer;
    try {
      // A ServerNotFoundException is rethrown as MuleRuntimeException naming the provider and the
      // missing listener config, with the original exception as cause.
      httpServer = httpService.getServerFactory().lookup(listenerConfig);
    } catch (ServerNotFoundException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("OAuth provider '%s' defines '%s' as the http:listener-config to "
          + "use for provisioning callbacks, but no such definition exists in the application configuration", providerName,
          listenerConfig)), e);
    }

    //This is the configuration that'll be used in the runtime by the Operation Handlers
    OAuthConfiguration configuration = createConfiguration(httpServer);
    // Every generator receives the same configuration instance.
    for (RequestHandlerGenerator requestHandlerGenerator : requestHandlerGenerators) {
      requestHandlerGenerator.generate(configuration);
    }
  }

  /**
   * Order matters here. The stores must exist before the managers wrap them. The client manager
   * must exist before clients are added. The token manager must exist before the
   * TokenSecurityProvider that takes it.
   */
  private OAuthConfiguration createConfiguration(HttpServer httpServer) throws MuleException {

    // The configuration objectstore, Repos and Managers for the Oauth2 Provider instance are created
    configureStores();
    clientManager = new ClientManager(clientStore);
    addClientsToStore();
    // The refresh token strategy is cast to AbstractRefreshTokenStrategy and handed the access
    // token generator next, so a strategy of any other type fails start with ClassCastException.
    AuthorizationCodeManager authorizationCodeManager = new AuthorizationCodeManager(authorizationCodeStore);
    ((AbstractRefreshTokenStrategy) tokenConfig.getRefreshTokenStrategy()).setTokenGeneratorStrategy(tokenGeneratorStrategy);
    // The token TTL and its unit come from tokenConfig, the same pair initializeTokenStore
    // converts to milliseconds for the default access token partition.
    tokenManager = new TokenManager(tokenStore, tokenGeneratorStrategy, tokenConfig.getRefreshTokenStrategy(),
                                    tokenConfig.getTokenTtl(), tokenConfig.getTokenTtlTimeUnit());

    // Registered under this configuration's @RefName rather than providerName; stop looks it up by
    // that same name to remove it.
    tokenSecurityProvider = new TokenSecurityProvider(name, tokenManager);
    // initialise is called before addProvider, so the provider is ready by the time the security
    // manager receives it.
    tokenSecurityProvider.initialise();
    securityManager.addProvider(tokenSecurityProvider);

    //The configuration object that'll be used in the runtime when executing the callbacks is created
    oAuthConfiguration = new OAuthConfiguration(providerName, httpServer, createResourceOwnerSecurityProvider(),
                                                createClientSecurityProvider(), tokenConfig, authorizationConfig,
                                                clientManager, authorizationCodeManager, tokenManager, scopes, defaultScopes,
                                                supportedGrantTypes,clientValidationRateLimiter);

    // Also kept in oAuthConfiguration for getOAuthConfiguration.
    return oAuthConfiguration;
  }

  /**
   * True unless CLIENT_CREDENTIALS is the only supported grant type; an empty set also yields true
   * because contains returns false.
   */
  private boolean isResourceOwnerSecurityProvidedNeeded(){
    return (!supportedGrantTypes.contains(Constants.ProviderGrantType.CLIENT_CREDENTIALS) || supportedGrantTypes.size() > 1) ;
  }

  /**
   * Returns null when no provider name is set, which initialise allows only when
   * CLIENT_CREDENTIALS is the sole grant type.
   */
  private ResourceOwnerSecurityProvider createResourceOwnerSecurityProvider() {
    if (resourceOwnerSecurityProvider != null) {
      SecurityProvider foundResourceOwnerSecurityProvider = securityManager.getProvider(resourceOwnerSecurityProvider);
      // A name that is set but not registered with the security manager fails start with
      // IllegalConfigurationException.
      if (foundResourceOwnerSecurityProvider == null) {
        throw new IllegalConfigurationException(String.format("Could not find resourceOwnerSecurityProvider referenced by the name: '%s'",
                                                       resourceOwnerSecurityProvider));
      }

      // When Spring Security's UserDetailsService class can be loaded, all registry beans of that
      // type are copied into a new list and passed along; a null lookup result becomes an empty
      // list.
      if (isClassOnPath()) {
        Collection<UserDetailsService> userDetailsServices = registry.lookupAllByType(UserDetailsService.class);
        if (userDetailsServices == null) {
          userDetailsServices = Collections.emptyList();
        }

        return new SpringAwareResourceOwnerSecurityProvider(foundResourceOwnerSecurityProvider,
                                                            new ArrayList<>(userDetailsServices));

      } else {
        return new ResourceOwnerSecurityProvider(foundResourceOwnerSecurityProvider);
      }
    }
    return null;
  }

  /**
   * Checks by class name, so the Spring-aware branch is taken only when the class can be loaded at
   * runtime and the plain provider is used otherwise.
   */
  private boolean isClassOnPath() {
    try {
      Class.forName("org.springframework.security.core.userdetails.UserDetailsService");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }


  /**
   * Example: a CONFIDENTIAL client with secret "  " counts as needing the provider, because the
   * trimmed secret is empty.
   */
  private boolean isClientSecurityProviderNeeded() {
    return clients.stream()
        .anyMatch(c -> c.getType().equals(ClientType.CONFIDENTIAL) &&
            (c.getSecret() == null || c.getSecret().trim().isEmpty()));
  }

  /**
   * Follows the same rule as the resource owner lookup: null when no name is set,
   * IllegalConfigurationException when the name is not registered, otherwise the registered
   * provider as is.
   */
  private SecurityProvider createClientSecurityProvider() {
    if (clientSecurityProvider != null) {
      SecurityProvider foundClientSecurityProvider = securityManager.getProvider(clientSecurityProvider);
      if (foundClientSecurityProvider == null) {
        throw new IllegalConfigurationException(String.format("Could not find clientSecurityProvider referenced by the name: '%s'",
                                                       clientSecurityProvider));
      } else {
        return foundClientSecurityProvider;
      }
    }
    return null;
  }

  private void configureStores() throws MuleException {
    initializeDefaultStores();
  }

  /**
   * Initializes the default OS
   */
  private void initializeDefaultStores() throws MuleException {
    // Each store is built independently: the client store reads clientStoreObjectStore, the
    // authorization code store reads authorizationConfig and the token store reads tokenConfig.
    initializeClientStore();
    initializeAuthorizationCodeStore();
    initializeTokenStore();
  }

  private void addClientsToStore() {
    if (clients != null) {
      for (Client client : clients) {
        try {
          // Clients are added with false as the second argument; the first
          // IllegalArgumentException is rethrown as IllegalConfigurationException with the same
          // message and stops start.
          clientManager.addClient(client,false);
        }catch(IllegalArgumentException e)
        {
          throw new IllegalConfigurationException(e.getMessage());
        }
      }
    }
  }

  /**
   * Creates the default OS for the Clients
   */
  private void initializeClientStore() throws MuleException {

    //We instantiate the client store
    clientStore = new ObjectStoreClientStore();

    //The configured object store is set inside the instance
    if (useDefaultClientStore()) {
      // The default "Clients" partition is built with entryTtl 0 and expirationInterval 0 and is
      // opened right after being set; a user-supplied store instead gets startIfNeeded and a key
      // formatter from getCustomKeyFormatter.
      ObjectStore<? extends Serializable> clientStoreObjectStore = objectStoreManager.getOrCreateObjectStore("Clients",
                                                         ObjectStoreSettings.builder().entryTtl(0L).expirationInterval(0L).persistent(DEFAULT_PERSISTENCE_SETTING).build());
      ((ObjectStoreClientStore) clientStore).setObjectStore(clientStoreObjectStore);
      //We assure that the object store is started
      try {
        ((ObjectStoreClientStore) clientStore).getClientObjectStore().open();
      } catch (ObjectStoreException ose) {
        // Failing to open the default client partition stops start with a MuleRuntimeException.
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Error initializing persistent object store for Clients"));
      }
    } else {
      ((ObjectStoreClientStore) clientStore).setObjectStore(clientStoreObjectStore);
      //start is assured if given by user
      LifecycleUtils.startIfNeeded(clientStoreObjectStore);
      //add custom key formatter
      ((ObjectStoreClientStore) clientStore).setKeyFormatter(getCustomKeyFormatter());
    }

  }

  /**
   * Looks in the user-supplied client store for an entry under
   * KeyFormatter.USE_CUSTOM_KEY_FORMATTER whose client id holds a registry bean name, and uses
   * that bean as the key formatter. A missing bean, a missing entry or any Throwable, including a
   * bean that is not a KeyFormatter, yields a DefaultKeyFormatter.
   */
  private KeyFormatter getCustomKeyFormatter() {
    try {
      Client coordinates = (Client)clientStoreObjectStore.retrieve(KeyFormatter.USE_CUSTOM_KEY_FORMATTER);
      if (coordinates != null) {
        String beanNameForFormatter = coordinates.getClientId();
        return (KeyFormatter) registry.lookupByName(beanNameForFormatter).orElseGet(() -> new DefaultKeyFormatter());
      }
    } catch (Throwable e) {
      // ignore, default one will be used
      logger.debug("Unexpected error when retrieving custom key formatter, default one will be used", e);
    }

    // Reached when the marker entry is absent or the lookup threw.
    return new DefaultKeyFormatter();
  }

  /**
   * Creates the default OS for the Authorization Codes
   */
  private void initializeAuthorizationCodeStore() throws MuleException {

    // Unlike the client partition, the default authorization code partition has 600000 ms entries,
    // a 60000 ms expiration interval and maxEntries -1; a user-supplied store is used with its own
    // settings and started if needed.
    authorizationCodeStore = new ObjectStoreAuthorizationCode();
    if (useDefaultAuthorizationCodeStore()) {
      ObjectStore<? extends Serializable> authorizationCodeObjectStore = objectStoreManager.getOrCreateObjectStore(ObjectStoreAuthorizationCode.AUTHORIZATION_CODE_PARTITION,
                                                                           ObjectStoreSettings.builder()
                                                                               .persistent(DEFAULT_PERSISTENCE_SETTING)
                                                                               .entryTtl(DEFAULT_AUTHORIZATION_CODE_OS_ENTRY_TTL_MS)
                                                                               .expirationInterval((DEFAULT_AUTHORIZATION_CODE_OS_ENTRY_TTL_MS
                                                                                   * EXPIRATION_INTERVAL_PERCENTAGE) / 100)
                                                                               .maxEntries(-1).build());
      ((ObjectStoreAuthorizationCode) authorizationCodeStore).setObjectStore(authorizationCodeObjectStore);
    } else {
      ((ObjectStoreAuthorizationCode) authorizationCodeStore).setObjectStore(authorizationConfig.getAuthorizationCodeStore());
      LifecycleUtils.startIfNeeded(authorizationConfig.getAuthorizationCodeStore());
    }

  }

  /**
   * Creates the default OS for the Token Store
   */
  private void initializeTokenStore() throws MuleException {
    // Declared as ObjectStoreAccessTokenStore so either variant can take the refresh and access
    // stores below; the field is assigned only after both are set.
    ObjectStoreAccessTokenStore tmpTokenStore;

    // Refresh tokens get their own store only when the strategy is an
    // ObjectStoreAwareRefreshTokenStrategy; any other strategy gets an access-token-only store.
    if (this.shouldStoreRefreshTokens()) {
      tmpTokenStore = new ObjectStoreAccessAndRefreshTokenStore();
      // We check if there is one object store instance provided by the user
      ObjectStore refreshTokensObjectStore = ((ObjectStoreAwareRefreshTokenStrategy) this.tokenConfig.getRefreshTokenStrategy())
          .getObjectStore();
      // A store held by the strategy is started if needed and used; otherwise the default refresh
      // partition gets 86400000 ms entries with an 86400000 * 10 / 100 = 8640000 ms expiration
      // interval.
      if (refreshTokensObjectStore != null) {
        LifecycleUtils.startIfNeeded(refreshTokensObjectStore);
        tmpTokenStore.setRefreshTokenObjectStore(refreshTokensObjectStore);
      } else { //create defaults here
        tmpTokenStore.setRefreshTokenObjectStore(objectStoreManager.getOrCreateObjectStore(ObjectStoreAccessAndRefreshTokenStore.REFRESH_TOKENS_PARTITION,
                                                     ObjectStoreSettings.builder().persistent(DEFAULT_PERSISTENCE_SETTING).maxEntries(-1)
                                                     .entryTtl(DEFAULT_TOKEN_OS_ENTRY_TTL_MS)
                                                     .expirationInterval((DEFAULT_TOKEN_OS_ENTRY_TTL_MS *
                                                                           EXPIRATION_INTERVAL_PERCENTAGE) / 100).build()));
      }
    } else {
      tmpTokenStore = new ObjectStoreAccessTokenStore();
    }

    // Example: a token TTL of 3600 seconds gives entryTtl 3600000 ms and an expiration interval of
    // 3600000 * 10 / 100 = 360000 ms.
    if (this.useDefaultAccessTokenStore()) {
      long tokenTtlMilliseconds = tokenConfig.getTokenTtlTimeUnit().toMillis(tokenConfig.getTokenTtl());
      tmpTokenStore.setAccessTokenObjectStore(objectStoreManager.getOrCreateObjectStore(ObjectStoreAccessTokenStore.ACCESS_TOKENS_PARTITION,
                                                 ObjectStoreSettings.builder().persistent(DEFAULT_PERSISTENCE_SETTING).maxEntries(-1)
                                                     .entryTtl(tokenTtlMilliseconds)
                                                     .expirationInterval((tokenTtlMilliseconds * EXPIRATION_INTERVAL_PERCENTAGE) / 100).build()));
    } else {
      // A user-supplied access token store keeps its own settings; the token TTL is not applied to
      // it here.
      tmpTokenStore.setAccessTokenObjectStore(tokenConfig.getTokenStore());
      LifecycleUtils.startIfNeeded(tokenConfig.getTokenStore());
    }

    this.tokenStore = tmpTokenStore;
  }

  private boolean useDefaultClientStore() {
    return clientStoreObjectStore == null;
  }

  private boolean useDefaultAccessTokenStore() {
    return tokenConfig == null || tokenConfig.getTokenStore() == null;
  }

  /**
   * Checks the runtime class, so subclasses of ObjectStoreAwareRefreshTokenStrategy also count.
   */
  private boolean shouldStoreRefreshTokens() {
    return ObjectStoreAwareRefreshTokenStrategy.class.isAssignableFrom(this.tokenConfig.getRefreshTokenStrategy().getClass());
  }

  private boolean useDefaultAuthorizationCodeStore() {
    return authorizationConfig == null || authorizationConfig.getAuthorizationCodeStore() == null;
  }

  /**
   * This getter and the ones after it return null until start has built the objects they expose.
   */
  public OAuthConfiguration getOAuthConfiguration() {
    return oAuthConfiguration;
  }

  public ClientManager getClientManager() {
    return clientManager;
  }

  public AuthorizationCodeStore getAuthorizationCodeStore() {
    return authorizationCodeStore;
  }

  public TokenStore getTokenStore() {
    return tokenStore;
  }

  public TokenSecurityProvider getTokenSecurityProvider() {
    return tokenSecurityProvider;
  }

  /**
   * Removes the token security provider only if the security manager still holds one under its
   * name, so removeProvider is not called when it is already gone. It then disposes each generator
   * created by the last start.
   */
  @Override
  public void stop() throws MuleException {
    if (Objects.nonNull(securityManager.getProvider(tokenSecurityProvider.getName()))) {
      securityManager.removeProvider(tokenSecurityProvider.getName());
    }
    for (RequestHandlerGenerator generator : requestHandlerGenerators) {
      generator.dispose();
    }
  }
}
