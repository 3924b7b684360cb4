package com.garletia.modules.oauth2.provider.internal.generator;

import org.mule.runtime.http.api.server.RequestHandlerManager;

/**
 * Common base of the generators: each keeps the manager of the handler it registered, so that
 * dispose can release it.
 */
public abstract class BaseRequestHandlerGenerator implements RequestHandlerGenerator {

  protected RequestHandlerManager requestHandlerManager;

  @Override
  public void dispose() {
    // The null check and reset make dispose safe to call twice, or before generate: a repeated
    // call does nothing.
    if (requestHandlerManager != null) {
      requestHandlerManager.dispose();
      requestHandlerManager = null;
    }
  }
}
