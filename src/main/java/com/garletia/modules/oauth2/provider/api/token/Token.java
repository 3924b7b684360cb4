package com.garletia.modules.oauth2.provider.api.token;

import com.garletia.modules.oauth2.provider.api.Constants;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bean representing an access token
 */
public class Token implements Serializable {

  private static final long serialVersionUID = -2295676325723230622L;

  private final String type;
  private final String clientId;
  private final String accessToken;
  private final String refreshToken;
  private final Set<String> scopes;
  /**
   * Both times are in nanoseconds, derived from wall-clock milliseconds, so sub-millisecond
   * precision is never present.
   */
  private final long expirationInterval;  // nanoseconds
  private final long timeOfCreation; // nanoseconds

  private static final Logger logger = LoggerFactory.getLogger(Token.class);

  private Token(Builder builder) {
    // Type, client id and access token must be non-empty, and the interval must be positive. The
    // refresh token may be null or empty.
    Preconditions.checkArgument(builder != null, "builder can't be null");
    Preconditions.checkArgument(builder.type != null
            && !builder.type.isEmpty(),
        "token type should be set in builder");
    Preconditions.checkArgument(builder.clientId != null
            && !builder.clientId.isEmpty(),
        "token's clientId should be set in builder");
    Preconditions.checkArgument(builder.accessToken != null
            && !builder.accessToken.isEmpty(),
        "accessToken should be set in builder");
    Preconditions.checkArgument(builder.expirationInterval > 0,
        "token expiration interval should be bigger than 0");


    this.type = builder.type;
    this.clientId = builder.clientId;
    this.accessToken = builder.accessToken;
    this.refreshToken = builder.refreshToken;
    // Missing scopes become an empty set. A set that is passed in is kept as given, so later
    // changes to it are visible through the token.
    this.scopes = builder.scopes == null ? new HashSet<>() : builder.scopes;
    this.expirationInterval = builder.expirationInterval;
    // Creation time comes from the wall clock, so a system clock change shifts the computed
    // expiry.
    this.timeOfCreation = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    if (logger.isDebugEnabled()) {
      logger.debug("Time of creation: {}, Expiration interval: {}", timeOfCreation, expirationInterval);
    }
  }

  /**
   * A builder for instances of {@link Token}.
   */
  public static class Builder {

    private final String clientId;
    private final String accessToken;
    private String type;
    private String refreshToken;
    private Set<String> scopes;
    private long expirationInterval;

    /**
     * Constructs a builder preloading the client id, type, scopes and expiration interval of another Token.
     *
     * @param accessToken another access token.
     * @param previousToken the values to preload in the builder.
     */
    public Builder(final String accessToken, final Token previousToken) {
      this.clientId = previousToken.getClientId();
      this.accessToken = accessToken;
      this.type = previousToken.getType();
      // Shares the previous token's scope set rather than a copy. It also keeps the interval but
      // not the refresh token.
      this.scopes = previousToken.getScopes();
      this.expirationInterval = previousToken.expirationInterval;
    }

    /**
     * Create a builder for {@link Token}.
     *
     * @param clientId    the client id
     * @param accessToken the access token
     */
    public Builder(String clientId, String accessToken) {
      // Type stays unset until build, which defaults it to Bearer.
      this.clientId = clientId;
      this.accessToken = accessToken;
    }

    public Builder withRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }
    
    public Builder withScopes(Set<String> scopes) {
      this.scopes = scopes == null ? new HashSet<>() : scopes;
      return this;
    }
    
    public Builder withExpirationInterval(long intervalTime, TimeUnit intervalTimeUnit) {
      // If this is never called, the interval stays 0 and build fails the precondition check. For
      // example, 1 HOURS becomes 3,600,000,000,000 ns.
      this.expirationInterval = intervalTimeUnit.toNanos(intervalTime);
      return this;
    }

    public Token build() {
      if (this.type == null)
        this.type = Constants.HTTP_AUTHORIZATION_SCHEME_BEARER;
      return new Token(this);
    }

  }

  /**
   * Returns whether or not if the token has got a
   * refresh token.
   *
   * @return true if token has got a refresh token; and false otherwise.
   */
  public boolean hasRefreshToken() {
    return this.refreshToken != null && !this.refreshToken.isEmpty();
  }

  /**
   * @return this token's client id
   */
  public String getClientId() {
    return this.clientId;
  }

  /**
   * @return this token's access token
   */
  public String getAccessToken() {
    return this.accessToken;
  }

  /**
   * @return this token's refresh token
   */
  public String getRefreshToken() {
    return this.refreshToken;
  }

  /**
   * @return this token's scopes
   */
  public Set<String> getScopes() {
    return this.scopes;
  }

  /**
   * @return the type of this token
   */
  public String getType() {
    return this.type;
  }
  
  /**
   * @return the expiration interval in nanoseconds
   */
  public long getExpirationInterval() {
    return expirationInterval;
  }

  /**
   * @return the time of creation in nanoseconds
   */
  public long getTimeOfCreation() {
    return timeOfCreation;
  }
  
  /**
   * @return the duration before expiration
   */
  public Duration getExpiresIn() {
    // For example, a 3600 s interval checked 1000 s after creation gives 2600 s remaining.
    final long now = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    final long elapsedTime = now - timeOfCreation;
    final long expiresIn = expirationInterval - elapsedTime;
    if (logger.isDebugEnabled()) {
      logger.debug("Time of creation: {}, Now: {}, Elapsed time: {}, Expiration interval: {}, Expires in: {}", timeOfCreation, now, elapsedTime, expirationInterval, expiresIn);
    }
    // Clamped at zero, so an expired token reports ZERO rather than a negative duration.
    return expiresIn <= 0 ? Duration.ZERO : Duration.ofNanos(expiresIn);
  }
}
