/*
 * Stand-in for the host runtime's API: only the members that the module and the stand-in host call.
 */
package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Optional;

/**
 * A media type: type, subtype and an optional charset.
 */
public final class MediaType {

  public static final MediaType ANY = new MediaType("*", "*", null);

  public static final MediaType APPLICATION_JSON = new MediaType("application", "json", null);

  private final String primaryType;
  private final String subType;
  private final Charset charset;

  private MediaType(final String primaryType, final String subType, final Charset charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }

  /**
   * Reads "type/subtype" and a charset parameter; other parameters are passed over.
   *
   * @throws IllegalArgumentException when the value is no media type or names an unknown charset
   */
  public static MediaType parse(final String value) {
    String[] parts = value.split(";");
    String[] types = parts[0].trim().split("/");
    if (types.length != 2 || types[0].isEmpty() || types[1].isEmpty()) {
      throw new IllegalArgumentException("Invalid media type: " + value);
    }
    Charset charset = null;
    // Parameters other than charset are dropped here, so toRfcString never shows them; Mule's
    // MediaType keeps them.
    for (int i = 1; i < parts.length; i++) {
      String[] parameter = parts[i].trim().split("=", 2);
      if (parameter.length == 2 && parameter[0].trim().equalsIgnoreCase("charset")) {
        charset = Charset.forName(parameter[1].trim().replace("\"", ""));
      }
    }
    return new MediaType(types[0].toLowerCase(Locale.ROOT), types[1].toLowerCase(Locale.ROOT), charset);
  }

  public Optional<Charset> getCharset() {
    return Optional.ofNullable(charset);
  }

  public MediaType withCharset(final Charset charset) {
    return new MediaType(primaryType, subType, charset);
  }

  public MediaType withoutParameters() {
    return new MediaType(primaryType, subType, null);
  }

  public String toRfcString() {
    return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset.name());
  }
}
