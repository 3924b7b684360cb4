/*
 * Server security exception whose message is a static I18n message built from the given phrase,
 * with an optional cause; no translation lookup is involved.
 */
package com.garletia.modules.oauth2.provider.internal;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.security.ServerSecurityException;

public class OAuth2ProviderSecurityException extends ServerSecurityException {

  private static final long serialVersionUID = 6992131004533591878L;

  public OAuth2ProviderSecurityException(String errorPhrase) {
    super(I18nMessageFactory.createStaticMessage(errorPhrase));
  }

  public OAuth2ProviderSecurityException(String errorPhrase, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(errorPhrase), cause);
  }
}
