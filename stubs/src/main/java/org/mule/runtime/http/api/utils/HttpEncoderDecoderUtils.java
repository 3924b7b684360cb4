/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.http.api.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.mule.runtime.api.util.MultiMap;

public abstract class HttpEncoderDecoderUtils {

  private HttpEncoderDecoderUtils() {}

  /**
   * Decodes "a=1&amp;b=2&amp;a=3" into a=[1, 3], b=[2]; a name with no '=' has the empty value.
   */
  public static MultiMap<String, String> decodeUrlEncodedBody(final String body, final Charset encoding) {
    MultiMap<String, String> parameters = new MultiMap<>();
    if (body == null || body.isEmpty()) {
      return parameters;
    }
    for (String pair : body.split("&")) {
      if (!pair.isEmpty()) {
        String[] nameAndValue = pair.split("=", 2);
        parameters.put(decode(nameAndValue[0], encoding), nameAndValue.length > 1 ? decode(nameAndValue[1], encoding) : "");
      }
    }
    return parameters;
  }

  private static String decode(final String value, final Charset encoding) {
    try {
      return URLDecoder.decode(value, encoding.name());
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
