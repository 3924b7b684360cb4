/*
 * Stand-in for the host runtime: the flows of an app that calls the module's operations over HTTP.
 */
package standin.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;

import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.runtime.http.api.utils.HttpEncoderDecoderUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST /operation-name calls the operation of that name, its parameters taken by name from the form
 * body or the query. The answer is 200 with the operation's output; an OAuth2Exception whose
 * message holds listener response attributes gives their status, reason (as the body) and
 * headers, another OAuth2Exception 400 with its error's name and message, anything else 500.
 */
final class Flows {

  private static final Logger LOGGER = LoggerFactory.getLogger(Flows.class);

  /**
   * The one expression form that operation defaults use here: a word of a request header.
   */
  private static final Pattern HEADER_WORD = Pattern.compile("#\\[\\(attributes\\.headers\\['([^']+)'\\] splitBy '(.)'\\)\\[(\\d+)\\]\\]");

  private final Object operations;
  private final Object configuration;
  private final SecurityManager securityManager;

  Flows(final Object operations, final Object configuration, final SecurityManager securityManager) {
    this.operations = operations;
    this.configuration = configuration;
    this.securityManager = securityManager;
  }

  List<RequestHandlerManager> register(final HttpServer server) {
    List<RequestHandlerManager> managers = new ArrayList<>();
    for (Method operation : operations.getClass().getDeclaredMethods()) {
      if (Modifier.isPublic(operation.getModifiers())) {
        String path = "/" + operation.getName().replaceAll("([A-Z])", "-$1").toLowerCase();
        managers.add(server.addRequestHandler(Collections.singletonList(HttpConstants.Method.POST.toString()), path,
            (context, callback) -> callback.responseReady(call(operation, context.getRequest()), new ResponseStatusCallback() {

              @Override
              public void responseSendFailure(final Throwable throwable) {
                LOGGER.warn("Failure sending the response of " + path, throwable);
              }

              @Override
              public void responseSendSuccessfully() {}
            })));
      }
    }
    return managers;
  }

  private HttpResponse call(final Method operation, final HttpRequest request) {
    HttpResponseBuilder response = HttpResponse.builder();
    try {
      Object output = operation.invoke(operations, arguments(operation, request));
      if (output instanceof Result) {
        response.addHeader("Content-Type", operation.getAnnotation(MediaType.class).value());
        response.entity(body(((Result<?, ?>) output).getOutput().map(String::valueOf).orElse("")));
      }
    } catch (InvocationTargetException e) {
      answerFailure(e.getCause(), response);
    } catch (Exception e) {
      answerFailure(e, response);
    }
    return response.build();
  }

  private Object[] arguments(final Method operation, final HttpRequest request) throws ReflectiveOperationException, IOException {
    Map<String, String> values = new HashMap<>(request.getQueryParams());
    values.putAll(HttpEncoderDecoderUtils.decodeUrlEncodedBody(
        new String(request.getEntity().getBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
    ParameterBinder binder = new ParameterBinder(values, Collections.emptyMap(), Collections.emptyMap(), null);
    Parameter[] parameters = operation.getParameters();
    Object[] arguments = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      String name = ParameterBinder.name(parameter, parameter.getName());
      Optional optional = parameter.getAnnotation(Optional.class);
      if (!values.containsKey(name) && optional != null && optional.defaultValue().startsWith("#[")) {
        values.put(name, evaluate(optional.defaultValue(), request));
      }
      if (parameter.isAnnotationPresent(Config.class)) {
        arguments[i] = configuration;
      } else if (parameter.getType() == AuthenticationHandler.class) {
        arguments[i] = new AuthenticationHandler(securityManager);
      } else {
        arguments[i] = binder.value(parameter, parameter.getParameterizedType(), name);
      }
    }
    return arguments;
  }

  /**
   * Mule evaluates any DataWeave expression, but here only the HEADER_WORD form works. Any other
   * form throws IllegalArgumentException, which call answers with 500. The header is split on the
   * one quoted character and the word at the index is returned. For example, Authorization "Basic
   * abc" split on ' ' at index 1 gives "abc". A missing header, or an index past the last word,
   * gives null.
   */
  private static String evaluate(final String expression, final HttpRequest request) {
    Matcher matcher = HEADER_WORD.matcher(expression);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Unsupported expression: " + expression);
    }
    String header = request.getHeaderValueIgnoreCase(matcher.group(1));
    String[] words = header == null ? new String[0] : header.split(Pattern.quote(matcher.group(2)));
    int index = Integer.parseInt(matcher.group(3));
    return index < words.length ? words[index] : null;
  }

  private static void answerFailure(final Throwable failure, final HttpResponseBuilder response) {
    Message message = failure instanceof OAuth2Exception ? ((OAuth2Exception) failure).getErrorMessage() : null;
    Object attributes = message == null ? null : message.getAttributes().getValue();
    if (attributes instanceof HttpListenerResponseAttributes) {
      HttpListenerResponseAttributes listenerAttributes = (HttpListenerResponseAttributes) attributes;
      response.statusCode(listenerAttributes.getStatusCode()).reasonPhrase(listenerAttributes.getReasonPhrase())
          .entity(body(listenerAttributes.getReasonPhrase()));
      listenerAttributes.getHeaders().forEach(response::addHeader);
    } else if (failure instanceof OAuth2Exception) {
      response.statusCode(HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode())
          .entity(body(((Enum<?>) ((OAuth2Exception) failure).getType()).name() + ": " + failure.getMessage()));
    } else {
      LOGGER.error("Operation failed", failure);
      response.statusCode(HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode())
          .entity(body(String.valueOf(failure)));
    }
  }

  private static ByteArrayHttpEntity body(final String text) {
    return new ByteArrayHttpEntity(text.getBytes(StandardCharsets.UTF_8));
  }
}
