/*
 * Exception that pairs a caller-supplied message with the fixed CLIENT_ALREADY_EXISTS provider
 * error, so OAuth2Exception handlers can tell this case apart.
 */
package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;
import com.garletia.modules.oauth2.provider.internal.error.OAuth2ProviderError;

public class ClientAlreadyExistsException extends OAuth2Exception {
	
  private static final long serialVersionUID = 609710968549759984L;
	
	public ClientAlreadyExistsException(final String msg) {
		super(msg, OAuth2ProviderError.CLIENT_ALREADY_EXISTS);
	}

}
