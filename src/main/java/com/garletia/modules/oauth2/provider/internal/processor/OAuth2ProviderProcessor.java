package com.garletia.modules.oauth2.provider.internal.processor;

import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

/**
 * The work of one endpoint: reads the request and fills in the response.
 */
@FunctionalInterface
public interface OAuth2ProviderProcessor {

  /**
   * Writes into the given builder instead of returning a response, and may throw
   * SecurityException.
   */
  void process(RequestData requestData, HttpResponseBuilder httpResponseBuilder) throws SecurityException;
}
