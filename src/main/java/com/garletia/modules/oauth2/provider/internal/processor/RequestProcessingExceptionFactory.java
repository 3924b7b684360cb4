package com.garletia.modules.oauth2.provider.internal.processor;

public class RequestProcessingExceptionFactory {

  /**
   * Setting this property to true switches some factory methods back to their older error types.
   */
  public static final String OLD_EXCEPTIONS_BEHAVIOR_SYSTEM_PROPERTY = "mule..oauth.provider.oldErrors";
  /**
   * Read once when the class loads, so later changes to the property have no effect.
   */
  private static boolean oldExceptions =
      Boolean.parseBoolean(System.getProperty(OLD_EXCEPTIONS_BEHAVIOR_SYSTEM_PROPERTY, "false"));

  /**
   * @return an exception indicating that no client credentials were provided in the request.
   */
  public static RequestProcessingException noClientAuthenticationException() {
    RequestProcessingException.ErrorType errorType = RequestProcessingException.ErrorType.INVALID_CLIENT;
    if (oldExceptions) {
      // The older behaviour reports a missing client authentication as invalid_request instead of
      // invalid_client.
      errorType = RequestProcessingException.ErrorType.INVALID_REQUEST;
    }
    return new RequestProcessingException(errorType, "No client identification nor authentication found");
  }

  /**
   * @return an exception indicating that no client identifier was provided in the request.
   */
  public static RequestProcessingException noClientIdException() {
    RequestProcessingException.ErrorType errorType = RequestProcessingException.ErrorType.INVALID_REQUEST;
    if (oldExceptions) {
      // The older behaviour reports a missing client id as invalid_client_id instead of
      // invalid_request.
      errorType = RequestProcessingException.ErrorType.INVALID_CLIENT_ID;
    }
    return new RequestProcessingException(errorType, "Missing clientId");
  }

  /**
   * @return an exception indicating that the credentials of a confidential client were wrong.
   */
  public static RequestProcessingException wrongClientSecretException() {
    // This error type does not depend on the system property.
    return new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_CLIENT, "Invalid credentials");
  }

  /**
   * @return an exception indicating that the client id is unknown.
   */
  public static RequestProcessingException unkownClientIdException() {
    RequestProcessingException.ErrorType errorType = RequestProcessingException.ErrorType.INVALID_CLIENT;
    if (oldExceptions) {
      // The older behaviour reports an unknown client as unauthorized_client. Either way the
      // description is the same as for a wrong secret.
      errorType = RequestProcessingException.ErrorType.UNAUTHORIZED_CLIENT;
    }
    return new RequestProcessingException(errorType, "Invalid credentials");
  }
}
