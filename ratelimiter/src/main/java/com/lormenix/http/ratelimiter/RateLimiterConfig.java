/*
 * Plain mutable holder for one limiter's three settings, filled field by field from a RateLimiter
 * annotation or through Lombok-generated setters after the no-arg constructor.
 */
package com.lormenix.http.ratelimiter;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RateLimiterConfig {
    private long timeoutForWaitLimit;
    private long limitRefreshPeriod;
    private int limitForPeriod;

    public RateLimiterConfig(RateLimiter rateLimiter) {
        this.timeoutForWaitLimit = rateLimiter.timeoutForWaitLimit();
        this.limitRefreshPeriod = rateLimiter.limitRefreshPeriod();
        this.limitForPeriod = rateLimiter.limitForPeriod();
    }
}
