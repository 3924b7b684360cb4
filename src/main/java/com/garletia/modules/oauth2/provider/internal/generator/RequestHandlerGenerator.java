package com.garletia.modules.oauth2.provider.internal.generator;

import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;

/**
 * Registers the request handlers of one endpoint on the configuration's HTTP server.
 */
public interface RequestHandlerGenerator {

  /**
   * Implementations keep whatever dispose needs to release the handlers registered here.
   */
  void generate(OAuthConfiguration configuration);

  /**
   * Releases the handlers that generate registered.
   */
  void dispose();
}
