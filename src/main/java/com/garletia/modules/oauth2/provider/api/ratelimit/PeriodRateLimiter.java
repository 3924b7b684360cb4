/*
 * Limits repeated failures of an operation per context: callers check before the operation and
 * record its outcome afterwards. Each operation and context pair has one cache entry holding the
 * instant its window ends and the failure count. The window opens at the first failure and stays
 * fixed rather than sliding. A success or an expired window clears the entry, so counting restarts
 * from zero.
 */
package com.garletia.modules.oauth2.provider.api.ratelimit;

import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class PeriodRateLimiter implements RateLimiter {

    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "600")
    private int duration;
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "SECONDS")
    private TimeUnit durationTimeUnit;

    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "5")
    private int maximumFailureCount;

    /**
     * Computed on first use from duration and durationTimeUnit, so both must be set by then. The
     * defaults of 600 SECONDS give 600, and 10 MINUTES also gives 600. The long result is cast to
     * int.
     */
    private LazyValue<Integer> autoResetAfterSeconds = new LazyValue<>(() -> (int) durationTimeUnit.toSeconds(duration));

    /**
     * Shared by all threads; a key with no entry has had no failure since the last success or
     * reset.
     */
    private final ConcurrentMap<String, Pair<? extends Instant, Integer>> cache = new ConcurrentHashMap<>();

    @Override
    public void checkOperationAuthorized(Operation operation, String context) throws RateLimitExceededException {
        String cacheKey = getCacheKey(operation, context);
        Pair<? extends Instant, Integer> autoResetInstantAndFailureCount = cache.get(cacheKey);

        // Decision order: no entry allows; a passed reset instant drops the entry and allows;
        // otherwise a count below the maximum allows. With the default maximum of 5, checks after
        // the first to fourth failure pass, and the check after the fifth throws until the window
        // ends.
        if (autoResetInstantAndFailureCount == null) {
            return;
        } else if (autoResetInstantAndFailureCount.getLeft().isBefore(Instant.now())) {
            cache.remove(cacheKey);
            return;
        } else if (autoResetInstantAndFailureCount.getRight() < maximumFailureCount) {
            return;
        }
        throw new RateLimitExceededException("Maximum of " + maximumFailureCount + " failed attempts reached");
    }

    @Override
    public void recordOperationOutcome(Operation operation, String context, Outcome outcome) {
        String cacheKey = getCacheKey(operation, context);

        if (outcome == Outcome.SUCCESS) {
            // Any success wipes the failure count at once, even in the middle of a window.
            cache.remove(cacheKey);
            return;
        }

        // The first failure sets the reset instant; later failures keep that instant and only
        // add to the count. The merge is atomic, so concurrent failures on one key all count.
        cache.merge(cacheKey, Pair.of(Instant.now().plus(Duration.ofSeconds(autoResetAfterSeconds.get())), 1),
                (autoResetInstantAndFailureCount, firstFailure) -> Pair.of(autoResetInstantAndFailureCount.getLeft(),
                        autoResetInstantAndFailureCount.getRight() + 1));
    }

    private String getCacheKey(Operation operation, String context) {
        // Joins the enum name and the context with a pipe, for example
        // RESOURCE_OWNER_LOGIN|<context>; a null context becomes the text null.
        return operation.toString() + '|' + context;
    }

    public int getMaximumFailureCount() {
        return maximumFailureCount;
    }

    public void setMaximumFailureCount(int maximumFailureCount) {
        this.maximumFailureCount = maximumFailureCount;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Sets the period duration
     *
     * @param duration the duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets the period duration
     *
     * @param duration the duration
     * @param timeUnit the duration time unit
     */
    public void setDuration(int duration, TimeUnit timeUnit) {
        this.duration = duration;
        this.durationTimeUnit = timeUnit;
        // The lazy value is rebuilt here because it may already hold a result computed from the
        // old duration and unit.
        this.autoResetAfterSeconds = new LazyValue<>(() -> (int) durationTimeUnit.toSeconds(duration));
    }

    public TimeUnit getDurationTimeUnit() {
        return durationTimeUnit;
    }

    public void setDurationTimeUnit(TimeUnit durationTimeUnit) {
        this.durationTimeUnit = durationTimeUnit;
    }

    public LazyValue<Integer> getAutoResetAfterSeconds() {
        return autoResetAfterSeconds;
    }

    public void setAutoResetAfterSeconds(LazyValue<Integer> autoResetAfterSeconds) {
        this.autoResetAfterSeconds = autoResetAfterSeconds;
    }

    public ConcurrentMap<String, Pair<? extends Instant, Integer>> getCache() {
        return cache;
    }
}
