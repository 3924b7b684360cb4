package com.garletia.modules.oauth2.provider.api.client;

/**
* Client types for OAuth 2.
*
*/
public enum ClientType {

	/** client capable of maintaining the confidentiality of its credentials. */
	CONFIDENTIAL,

	/** client incapable of maintaining the confidentiality of its credentials. */
	PUBLIC;
}
