package com.garletia.modules.oauth2.provider.api.ratelimit;

import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;

import org.mule.runtime.extension.api.annotation.Extensible;

/**
 * Rate limits specific authentication operations to a maximum number of failed attempts in a given period.
 */
@Extensible
public interface RateLimiter {

    /**
     * Check whether an operation is rate limited or not.  If the operation is rate limited, an exception must be thrown.
     *
     * @param operation the operation type
     * @param context the context in which the operation is performed.  The value depends on the operation type.
     * @throws RateLimitExceededException if the operation is rate limited
     */
    void checkOperationAuthorized(Operation operation, String context) throws RateLimitExceededException;

    /**
     * Record the outcome of an operation.
     *
     * @param operation the operation type
     * @param context the context in which the operation is performed.  The value depends on the operation type.
     * @param outcome the outcome of the operation
     */
    void recordOperationOutcome(Operation operation, String context, Outcome outcome);

    /**
     * Kinds of operation that can be rate limited; the context string is interpreted per
     * operation.
     */
    enum Operation {
        RESOURCE_OWNER_LOGIN
    }

    /**
     * SUCCESS clears a key's history, while FAILURE adds to its count.
     */
    enum Outcome {
        SUCCESS,
        FAILURE
    }
}
