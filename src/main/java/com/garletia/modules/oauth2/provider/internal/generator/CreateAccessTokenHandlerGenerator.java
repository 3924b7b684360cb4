/*
 * Exposes the token endpoint by registering a POST-only request handler on the configured HTTP
 * server at the token path. For each request, the handler creates a processor, lets it fill a
 * response builder through its own processRequest method, then sends the built response.
 */
package com.garletia.modules.oauth2.provider.internal.generator;

import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.config.OAuthConfiguration;
import com.garletia.modules.oauth2.provider.internal.processor.TokenRequestProcessor;

import java.util.Arrays;

import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.runtime.http.api.server.HttpServer;

public class CreateAccessTokenHandlerGenerator extends BaseRequestHandlerGenerator {

  @Override
  public void generate(OAuthConfiguration configuration) {
    HttpServer httpServer = configuration.getHttpServer();

    // The returned handler manager is kept in the inherited field, and calling generate again
    // replaces it.
    requestHandlerManager = httpServer.addRequestHandler(Arrays.asList(HttpConstants.Method.POST.toString()),
        configuration.getTokenConfig().getPath(), (requestContext, responseCallback) -> {
          // A fresh processor per request keeps requests from sharing processor state.
          TokenRequestProcessor tokenProviderRequestProcessor = new TokenRequestProcessor(configuration);
          HttpResponseBuilder responseBuilder = HttpResponse.builder();
          tokenProviderRequestProcessor.process(requestContext, responseBuilder, tokenProviderRequestProcessor::processRequest);
          // The response is built only after process returns, so it carries whatever the processor
          // set.
          responseCallback.responseReady(responseBuilder.build(), Utils.getResponseStatusCallback());
        });
  }
}
