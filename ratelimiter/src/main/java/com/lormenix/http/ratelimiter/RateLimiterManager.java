package com.lormenix.http.ratelimiter;

import com.lormenix.http.ratelimiter.adapter.RateLimiterAdapter;
import com.lormenix.http.ratelimiter.adapter.Resilience4jRateLimiterAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 *     限流器管理: 同名的{@link RateLimiter}共用一个限流器
 * </pre>
 */
public enum RateLimiterManager {

    ;

    private static final Map<String, RateLimiterAdapter> ADAPTERS = new ConcurrentHashMap<>();

    /**
     * The adapter is made from the first limiter seen under its name and kept for the others.
     */
    public static RateLimiterAdapter getRateLimiterAdapter(RateLimiter rateLimiter) {
        return ADAPTERS.computeIfAbsent(rateLimiter.name(),
                name -> new Resilience4jRateLimiterAdapter(name, new RateLimiterConfig(rateLimiter)));
    }
}
