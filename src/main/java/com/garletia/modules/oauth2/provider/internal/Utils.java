/*
 * Static helpers shared by the provider: random identifier generation, Authorization header
 * parsing, scope tokenizing and validation, URL decoding, grant type parsing, request charset
 * resolution and a logging-only response callback. The methods keep no mutable state; the logger
 * and the strict content type flag are fixed when the class loads.
 */
package com.garletia.modules.oauth2.provider.internal;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.internal.processor.RequestData;
import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper methods
 */
public abstract class Utils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);
    /**
     * Fallback charset used when a request's Content-Type is absent, unparseable in lenient mode,
     * or has no charset parameter.
     */
    private static final Charset DEFAULT_HTTP_ENCODING = Charset.forName("ISO-8859-1");
    /**
     * Read once at class load from the mule.strictContentType system property; when true an
     * unparseable Content-Type is rethrown instead of logged.
     */
    private static final boolean strictContentType = Boolean.getBoolean("mule.strictContentType");

    /**
     * Throws so that even reflective instantiation fails; the class only offers static methods.
     */
    private Utils() {
        throw new UnsupportedOperationException("do not instantiate");
    }

    private static byte[] encodeBase64URLSafe(final byte[] binaryData) {
        return Base64.getUrlEncoder().withoutPadding().encode(binaryData);
    }

    /**
     * Hashes the salt bytes followed by the 16 bytes of a random UUID with SHA-512. The 64-byte
     * digest is encoded as URL-safe base64 without padding, which always gives 86 characters. A
     * null or empty salt is rejected with IllegalArgumentException.
     */
    public static String generateUniqueId(final String salt) {
        Preconditions.checkArgument(salt != null && !salt.isEmpty(), "salt can't be empty");
        // getBytes uses the platform default charset, so the same salt may hash differently on
        // JVMs with different defaults.
        byte[] saltyBytes = salt.getBytes();
        UUID uuid = UUID.randomUUID();
        // The buffer is sized exactly for the salt plus two longs, so array() returns only the
        // bytes written.
        ByteBuffer byteBuffer = ByteBuffer.allocate(saltyBytes.length + 16).put(saltyBytes).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());

        byte[] hashedBytes;

        try {
            MessageDigest sha512Hash = MessageDigest.getInstance("SHA-512");
            hashedBytes = sha512Hash.digest(byteBuffer.array());
        } catch (NoSuchAlgorithmException e) {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not generate unique Id"), e);
        }

        return new String(encodeBase64URLSafe(hashedBytes));
    }

    public static String generateUniqueId() {
        // The salt comes from the identity hash code of the Utils class object; uniqueness depends
        // on the random UUID added inside the salted overload.
        return generateUniqueId(Long.toString(Utils.class.hashCode()));
    }

    /**
     * Recovers the parameter from the HTTP Basic Authentication or OAuth Authorization: Bearer authorization header.
     *
     * @param   scheme    The HTTP header scheme (Basic or Bearer)
     * @param authorizationHeader Authorization header with format: {type : credentials}
     * @param encoding Encoding used to convert the credentials from byte array into String
     * @return      the username:password if authtype equals Basic or
     *              the access token if authType equals Bearer,
     *              or <code>null</code> if the authorization header type
     *              and the expected scheme do not match
     */
    public static String extractCredentialsFromAuthorizationHeader(
            final String authorizationHeader, final String scheme, final String encoding) {
        // StringUtils.split collapses repeated spaces and returns null for a null header. The
        // header is accepted only as exactly two parts whose first matches the scheme
        // case-sensitively, so "Bearer abc" gives "abc" while "bearer abc" or "Bearer a b" give
        // null.
        String[] tokens = StringUtils.stripAll(StringUtils.split(authorizationHeader, " "));
        boolean validHeader = tokens != null && tokens.length == 2 && StringUtils.equals(tokens[0], scheme);

        if (!validHeader) {
            return null;
        }

        String token = tokens[1];
        if (Constants.HTTP_AUTHORIZATION_SCHEME_BEARER.equals(scheme)) {
            return token; // no decoding is required
        } else if (Constants.HTTP_AUTHORIZATION_SCHEME_BASIC.equals(scheme)) {
            // Basic credentials are base64-decoded and converted with the caller's encoding;
            // invalid base64 makes the decoder throw IllegalArgumentException.
            return newString(Base64.getDecoder().decode(token), encoding);
        }

        LOGGER.warn("Unsupported authorization scheme: " + scheme);
        return null;
    }

    private static String newString(final byte[] bytes, final String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException uee) {
            throw new MuleRuntimeException(uee);
        }
    }

    /**
     * Splits on spaces, which is the separator used for scope strings.
     */
    public static Set<String> tokenize(final String scope) {
        return tokenize(scope, " ");
    }

    /**
     * Each character of the delimiter is a separator and empty parts are dropped. Duplicates
     * collapse, so "read  write read" gives {read, write}. Null or empty input gives an empty
     * mutable HashSet.
     */
    public static Set<String> tokenize(final String scope, String delimiter) {
        String[] tokens = StringUtils.stripAll(StringUtils.split(scope, delimiter));

        return tokens == null ? new HashSet<>() : new HashSet<>(Arrays.asList(tokens));
    }

    /**
     * A null set joins to null, which trimToEmpty turns into an empty string.
     */
    public static String stringifyScopes(final Set<String> scopes) {
        return StringUtils.trimToEmpty(StringUtils.join(scopes, ' '));
    }

    /**
     * The supported scopes are those both configured on the provider and granted to the client.
     * With configured {read, write, admin}, client {read, write} and requested {read}, supported
     * is {read, write} and {read} is returned, while requested {admin} fails with INVALID_SCOPE.
     * No overlap between a non-empty configured set and the client's scopes fails as
     * TEMPORARILY_UNAVAILABLE, and an empty request fails only when some scope is supported.
     */
    public static Set<String> computeEffectiveScopeOrFail(
            final Set<String> requestedScopes, final Set<String> clientScopes, final Set<String> configuredScopes)
            throws RequestProcessingException {
        Collection<String> supportedScopes = CollectionUtils.intersection(configuredScopes, clientScopes);
        if (supportedScopes.isEmpty() && !configuredScopes.isEmpty()) {
            LOGGER.warn(
                    "Client configured with scopes: " + clientScopes + " doesn't match any provider-configured scopes: "
                            + configuredScopes);
            throw new RequestProcessingException(RequestProcessingException.ErrorType.TEMPORARILY_UNAVAILABLE, "Client configuration error");
        } else if ((requestedScopes == null || requestedScopes.isEmpty()) && CollectionUtils.isNotEmpty(supportedScopes)) {
            // scope is optional for oauth spec but not for this implementation
            // if it's missing scope param and client has a configured set of scopes => fail
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_REQUEST, "Missing mandatory parameter: scope");
        } else if (requestedScopes == null || requestedScopes.isEmpty()) {
            // no scope param and no supported scopes => empty scope
            return Collections.emptySet();
        } else if (CollectionUtils.isSubCollection(requestedScopes, supportedScopes)) {
            // The caller's requested set itself is returned, not a copy.
            return requestedScopes;
        } else {
            throw new RequestProcessingException(RequestProcessingException.ErrorType.INVALID_SCOPE);
        }
    }

    /**
     * Decodes as UTF-8 form encoding, so "+" becomes a space; null passes through, and a malformed
     * percent escape throws IllegalArgumentException.
     */
    public static String urlDecode(final String encoded) {
        if (encoded == null) {
            return null;
        }

        try {
            return URLDecoder.decode(encoded, Constants.UTF_8);
        } catch (UnsupportedEncodingException uee) {
            throw new MuleRuntimeException(uee);
        }
    }

    /**
     * Accepts a comma-separated list whose trimmed entries must equal ProviderGrantType constant
     * names exactly; any other entry makes valueOf throw IllegalArgumentException.
     */
    public static Set<Constants.ProviderGrantType> parseProviderGrantTypes(final String providerGrantTypes) {
        Set<Constants.ProviderGrantType> result = new HashSet<>();
        Set<String> tokens = tokenize(providerGrantTypes, ",");
        if (tokens != null) {
            for (String token : tokens) {
                result.add(Constants.ProviderGrantType.valueOf(token));
            }
        }
        return result;
    }

    /**
     * With no request data or no Content-Type header the result is the ISO-8859-1 fallback.
     * "application/json; charset=UTF-8" gives UTF-8, while "application/x-www-form-urlencoded"
     * gives ISO-8859-1.
     */
    public static Charset resolveMessageEncoding(RequestData requestData) {
        String contentTypeValue = requestData == null ? null
                : requestData.getContext().getRequest().getHeaderValueIgnoreCase("Content-Type");
        MediaType mediaType = getMediaType(contentTypeValue, DEFAULT_HTTP_ENCODING);
        // get() cannot fail because getMediaType always returns a media type with a charset.
        return mediaType.getCharset().get();
    }

    /**
     * Starts from MediaType.ANY so that a missing or, in lenient mode, unparseable header still
     * produces a media type, and then attaches the default charset when none was declared.
     */
    private static MediaType getMediaType(final String contentTypeValue, Charset defaultCharset) {
        MediaType mediaType = MediaType.ANY;
        if (contentTypeValue != null) {
            try {
                mediaType = MediaType.parse(contentTypeValue);
            } catch (IllegalArgumentException e) {
                if (strictContentType) {
                    throw e;
                } else {
                    LOGGER.warn(String.format("%s when parsing Content-Type '%s': %s", e.getClass().getName(),
                                              contentTypeValue, e.getMessage()));
                    LOGGER.warn(String.format("Using default encoding: %s", Charset.defaultCharset().name()));
                }
            }
        }
        if (!mediaType.getCharset().isPresent()) {
            return mediaType.withCharset(defaultCharset);
        }
        return mediaType;
    }

    /**
     * The callback used when serving static content only logs send failures, and a successful send
     * does nothing.
     */
    public static ResponseStatusCallback getResponseStatusCallback() {
        return new ResponseStatusCallback() {
            @Override
            public void responseSendFailure(Throwable throwable) {
                logFailureWhenSendingResponse(throwable);
            }

            @Override
            public void responseSendSuccessfully() {}
        };

    }

    /**
     * Only the message is logged at warn level; the full stack trace is logged when debug is
     * enabled.
     */
    private static void logFailureWhenSendingResponse(Throwable throwable) {
        LOGGER.warn("Failure sending oauth2 provider static content response: " + throwable.getMessage());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(throwable.getMessage(), throwable);
        }
    }
}
