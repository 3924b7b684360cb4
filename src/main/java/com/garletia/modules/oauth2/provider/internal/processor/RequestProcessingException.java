package com.garletia.modules.oauth2.provider.internal.processor;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.internal.OAuth2ProviderSecurityException;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.Preconditions;

/**
 * {@link RequestProcessingException} is an specialization of {@link OAuth2ProviderSecurityException} that
 * is used to signal problems derived by the handling of a client request.
 */
public class RequestProcessingException extends OAuth2ProviderSecurityException {

  private static final long serialVersionUID = 7580399665743587412L;

  /**
   * Enumerates the authorization error types.
   */
  public enum ErrorType {

    /**
     * For authorization this parameter is mandatory.
     */
    INVALID_REDIRECTION_URI(false, Constants.REDIRECT_URI_PARAMETER),

    /**
     * For authorization this parameter is mandatory.
     */
    INVALID_CLIENT_ID(Constants.CLIENT_ID_PARAMETER),

    /**
     * The client credentials of the request were not correct or were missing.
     */
    INVALID_CLIENT,

    /**
     * Behaves like OAuth2.
     */
    INVALID_GRANT,

    /**
     * Behaves like OAuth2.
     */
    INVALID_REQUEST,

    /**
     * Behaves like OAuth2.
     */
    UNAUTHORIZED_CLIENT,

    ACCESS_DENIED,

    /**
     * For implicit and authorization code flows (or anyone else that involves a redirection flow).
     * Redirects as specified by OAuth2.
     */
    UNSUPPORTED_RESPONSE_TYPE(Constants.RESPONSE_TYPE_PARAMETER),

    /* Behaves like OAuth2. */
    UNSUPPORTED_GRANT_TYPE,

    /* Behaves like OAuth2. */
    INVALID_SCOPE,

    TEMPORARILY_UNAVAILABLE,
    SERVER_ERROR,

    /**
     * Like INVALID_REDIRECTION_URI, this error is never redirected.
     */
    RATE_LIMIT_EXCEEDED(false);

    private final boolean doRedirect;
    private final String relatedParameter;

    /**
     * Constants without arguments redirect and have no related parameter.
     */
    ErrorType() {
      this(true);
    }

    ErrorType(final boolean doRedirect) {
      this(doRedirect, null);
    }

    ErrorType(final String relatedParameter) {
      this(true, relatedParameter);
    }

    ErrorType(final boolean doRedirect, final String relatedParameter) {
      this.doRedirect = doRedirect;
      this.relatedParameter = relatedParameter;
    }

    /**
     * The code is the constant name in lower case, for example INVALID_CLIENT gives
     * "invalid_client".
     */
    public String getErrorCode() {
      return toString().toLowerCase(Locale.ROOT);
    }

    public boolean isDoRedirect() {
      return doRedirect;
    }

    /**
     * Returns the first constant whose related parameter equals the name, or null when none
     * matches. The name must not be null.
     */
    public static ErrorType findByParameterName(final String parameterName) {
      Preconditions.checkArgument(parameterName != null, "parameterName can't be empty");

      for (ErrorType et : ErrorType.values()) {
        // Comparing from the parameter side skips constants whose related parameter is null.
        if (parameterName.equals(et.relatedParameter)) {
          return et;
        }
      }

      return null;
    }
  }

  /**
   * This may be null, since the constructors do not check it.
   */
  private final ErrorType errorType;

  /**
   * Initializes the exception with the particular error type.
   *
   * @param errorType the type of the error
   * @see ErrorType
   */
  public RequestProcessingException(final ErrorType errorType) {
    this(errorType, null, null);
  }

  /**
   * Initializes the exception with the particular error type and a description.
   *
   * @param errorType the type of the error
   * @param errorDescription the description of the error
   * @see ErrorType
   */
  public RequestProcessingException(final ErrorType errorType, final String errorDescription) {
    this(errorType, errorDescription, null);
  }

  /**
   * Initializes the exception with the particular error type and a cause.
   *
   * @param errorType the type of the error
   * @param cause the cause of the error
   * @see ErrorType
   */
  public RequestProcessingException(final ErrorType errorType, final Throwable cause) {
    this(errorType, null, cause);
  }

  /**
   * Initializes the exception with the particular error type, a description and a cause.
   *
   * @param errorType the type of the error
   * @param errorDescription the description of the error
   * @param cause the cause of the error
   * @see ErrorType
   */
  public RequestProcessingException(final ErrorType errorType, final String errorDescription, final Throwable cause) {
    // A null or blank description becomes an empty message, so the message is never null.
    super(StringUtils.trimToEmpty(errorDescription), cause);
    this.errorType = errorType;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

}
