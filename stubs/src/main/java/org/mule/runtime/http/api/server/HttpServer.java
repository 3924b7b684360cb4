/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.utils.HttpEncoderDecoderUtils;

/**
 * An HTTP server on the JDK's com.sun.net.httpserver. Each request goes to the handler registered
 * for its exact path and method; a request that none takes is answered 404.
 */
public class HttpServer {

  private final com.sun.net.httpserver.HttpServer server;
  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  /**
   * The server starts listening as soon as it is built. In Mule a server starts only when start()
   * is called, and this stub has no start().
   */
  HttpServer(final String host, final int port) throws IOException {
    server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::dispatch);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public RequestHandlerManager addRequestHandler(final Collection<String> methods, final String path,
                                                 final RequestHandler handler) {
    Registration registration = new Registration(new ArrayList<>(methods), path, handler);
    registrations.add(registration);
    return () -> registrations.remove(registration);
  }

  private void dispatch(final HttpExchange exchange) throws IOException {
    HttpRequest request = toRequest(exchange);
    for (Registration registration : registrations) {
      // This stub matches only the exact path and method. Mule also matches wildcard and
      // placeholder paths, and answers 405 when the path matches but the method does not; here
      // that case ends in the 404 below.
      if (registration.path.equals(request.getPath()) && registration.methods.contains(request.getMethod())) {
        registration.handler.handleRequest(new HttpRequestContext(request),
            (response, statusCallback) -> {
              try {
                send(exchange, response);
                statusCallback.responseSendSuccessfully();
              } catch (IOException e) {
                statusCallback.responseSendFailure(e);
              }
            });
        return;
      }
    }
    send(exchange, HttpResponse.builder().statusCode(HttpStatus.NOT_FOUND.getStatusCode()).build());
  }

  private static HttpRequest toRequest(final HttpExchange exchange) throws IOException {
    MultiMap<String, String> headers = new MultiMap<>();
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
      for (String value : header.getValue()) {
        headers.put(header.getKey().toLowerCase(Locale.ROOT), value);
      }
    }
    MultiMap<String, String> queryParams = HttpEncoderDecoderUtils.decodeUrlEncodedBody(
        exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    return new HttpRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, queryParams,
                           new ByteArrayHttpEntity(readAll(exchange.getRequestBody())));
  }

  private static byte[] readAll(final InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) != -1;) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  private static void send(final HttpExchange exchange, final HttpResponse response) throws IOException {
    for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
      exchange.getResponseHeaders().put(header.getKey(), response.getHeaders().getAll(header.getKey()));
    }
    byte[] body = response.getEntity().getBytes();
    exchange.sendResponseHeaders(response.getStatusCode(), body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static final class Registration {

    private final List<String> methods;
    private final String path;
    private final RequestHandler handler;

    private Registration(final List<String> methods, final String path, final RequestHandler handler) {
      this.methods = methods;
      this.path = path;
      this.handler = handler;
    }
  }
}
