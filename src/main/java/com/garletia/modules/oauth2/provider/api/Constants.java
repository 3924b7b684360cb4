/*
 * Holds the shared literals of the OAuth 2.0 provider: HTTP authorization scheme names, the
 * charset name, and request and response parameter names. It also defines three enums that tie the
 * flows together. ResponseType and RequestGrantType print as their lowercase names and parse text
 * case-insensitively by upper-casing it before calling valueOf. ProviderGrantType maps each
 * provider flow to the response type used at the authorization step and to the set of grant types
 * the flow accepts.
 */
package com.garletia.modules.oauth2.provider.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class Constants {

    // HTTP scheme

    public static final String HTTP_AUTHORIZATION_SCHEME_BASIC = "Basic";

    public static final String HTTP_AUTHORIZATION_SCHEME_BEARER = "Bearer";

    // Charset

    public static final String UTF_8 = "UTF-8";

    // Parameter names

    public static final String RESPONSE_TYPE_PARAMETER = "response_type";

    public static final String CLIENT_ID_PARAMETER = "client_id";

    public static final String CLIENT_SECRET_PARAMETER = "client_secret";

    public static final String REDIRECT_URI_PARAMETER = "redirect_uri";

    public static final String STATE_PARAMETER = "state";

    public static final String SCOPE_PARAMETER = "scope";

    public static final String CODE_PARAMETER = "code";

    public static final String ACCESS_TOKEN_PARAMETER = "access_token";

    public static final String REFRESH_TOKEN_PARAMETER = "refresh_token";

    public static final String USERNAME_PARAMETER = "username";

    public static final String PASSWORD_PARAMETER = "password";

    public static final String GRANT_TYPE_PARAMETER = "grant_type";

    public static final String ERROR_PARAMETER = "error";

    public static final String ERROR_DESCRIPTION_PARAMETER = "error_description";

    public static final String TOKEN_TYPE_PARAMETER = "token_type";

    public static final String EXPIRES_IN_PARAMETER = "expires_in";

    // Types

    public enum ResponseType {
        CODE, TOKEN;

        @Override
        public String toString() {
            // Lowercasing gives the parameter value form, so CODE prints as "code".
            return StringUtils.lowerCase(super.toString());
        }

        public static ResponseType valueOfIgnoreCase(final String str) {
            // Input such as "Token" becomes "TOKEN" and resolves to TOKEN. Names that are not
            // constants make valueOf throw IllegalArgumentException, and null input makes valueOf
            // throw NullPointerException.
            return valueOf(StringUtils.upperCase(str));
        }
    }

    public enum RequestGrantType {
        AUTHORIZATION_CODE, REFRESH_TOKEN, TOKEN, PASSWORD, CLIENT_CREDENTIALS;

        @Override
        public String toString() {
            // Underscores are kept, so AUTHORIZATION_CODE prints as "authorization_code".
            return StringUtils.lowerCase(super.toString());
        }

        public static RequestGrantType valueOfIgnoreCase(final String str) {
            return valueOf(StringUtils.upperCase(str));
        }
    }

    /**
     * Grant type of the OAuth 2.0 provider, regardless of the flow type.
     */
    public enum ProviderGrantType {
        AUTHORIZATION_CODE(ResponseType.CODE, RequestGrantType.AUTHORIZATION_CODE, RequestGrantType.REFRESH_TOKEN),
        /**
         * IMPLICIT passes no grant types, so its set is empty.
         */
        IMPLICIT(ResponseType.TOKEN),
        RESOURCE_OWNER_PASSWORD_CREDENTIALS(ResponseType.TOKEN, RequestGrantType.PASSWORD, RequestGrantType.REFRESH_TOKEN),
        CLIENT_CREDENTIALS(ResponseType.TOKEN, RequestGrantType.CLIENT_CREDENTIALS);

        private final ResponseType authorizationResponseType;

        private final Set<RequestGrantType> requestGrantTypes;

        ProviderGrantType(final ResponseType authorizationResponseType, final RequestGrantType... requestGrantTypes) {
            this.authorizationResponseType = authorizationResponseType;
            // The varargs are copied into a HashSet, which drops duplicates. The getter hands out
            // this same set instance.
            this.requestGrantTypes = new HashSet<>(Arrays.asList(requestGrantTypes));
        }

        public ResponseType getAuthorizationResponseType() {
            return authorizationResponseType;
        }

        public Set<RequestGrantType> getRequestGrantTypes() {
            return requestGrantTypes;
        }
    }

    private Constants() {
        // Throwing here means even reflective construction fails.
        throw new UnsupportedOperationException("do not instantiate");
    }
}
