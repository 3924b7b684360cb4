package com.garletia.modules.oauth2.provider.api.client;

/**
 * Fields in an interface are implicitly public static final, so these are shared constants.
 */
public interface KeyFormatter {
  
  String NO_SECRET = "";
  String USE_CUSTOM_KEY_FORMATTER= "useCustomKeyFormatterForClientStore";

  /**
   * Formats the client id and client secret making a unique key that can be shared across client stores
   * @param clientId
   * @param clientSecret
   * @return unique key
   */
  String format(final String clientId, final String clientSecret);
}
