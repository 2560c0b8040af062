package com.lormenix.http.ratelimiter.adapter;

import com.lormenix.http.ratelimiter.RateLimiterConfig;

import io.github.resilience4j.ratelimiter.RateLimiter;

import java.time.Duration;

/**
 * <pre>
 *     基于resilience4j的限流器: 每limitRefreshPeriod毫秒limitForPeriod个许可
 * </pre>
 */
public class Resilience4jRateLimiterAdapter implements RateLimiterAdapter {
    private final RateLimiterConfig rateLimiterConfig;
    private final RateLimiter rateLimiter;

    public Resilience4jRateLimiterAdapter(String name, RateLimiterConfig rateLimiterConfig) {
        this.rateLimiterConfig = rateLimiterConfig;
        this.rateLimiter = RateLimiter.of(name, io.github.resilience4j.ratelimiter.RateLimiterConfig.custom()
                .limitForPeriod(rateLimiterConfig.getLimitForPeriod())
                .limitRefreshPeriod(Duration.ofMillis(rateLimiterConfig.getLimitRefreshPeriod()))
                .timeoutDuration(Duration.ofMillis(rateLimiterConfig.getTimeoutForWaitLimit()))
                .build());
    }

    @Override
    public void requestPermission(long timeoutMillis) throws RequestLimitedException, IllegalStateException {
        Duration timeout = Duration.ofMillis(timeoutMillis);
        if (!timeout.equals(rateLimiter.getRateLimiterConfig().getTimeoutDuration())) {
            rateLimiter.changeTimeoutDuration(timeout);
        }
        if (!rateLimiter.acquirePermission()) {
            // A wait cut short by an interrupt also gives no permission; the interrupt flag stays set.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("interrupted while waiting for rate limiter " + rateLimiter.getName());
            }
            throw new RequestLimitedException("rate limiter " + rateLimiter.getName() + " gave no permission within "
                    + timeoutMillis + " ms");
        }
    }

    @Override
    public RateLimiterConfig getRateLimiterConfig() {
        return rateLimiterConfig;
    }
}
