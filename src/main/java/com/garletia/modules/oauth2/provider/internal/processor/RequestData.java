/*
 * Holds the request context together with its entity body, read once into a string using the
 * platform default charset so parameter lookups can re-parse it. A read IOException becomes a
 * SERVER_ERROR RequestProcessingException.
 */
package com.garletia.modules.oauth2.provider.internal.processor;

import java.io.IOException;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;

public class RequestData {

    private HttpRequestContext context;
    private String content;

    public RequestData(HttpRequestContext httpRequestContext) throws RequestProcessingException {
        this.context = httpRequestContext;
        try {
            this.content = new String(httpRequestContext.getRequest().getEntity().getBytes());
        } catch (IOException e) {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.SERVER_ERROR, e);
        }
    }

    public HttpRequestContext getContext() {
        return context;
    }

    public String getContent() {
        return content;
    }
}
