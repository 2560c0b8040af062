package com.lormenix.http.ratelimiter.adapter;

import com.lormenix.http.ratelimiter.RateLimiterConfig;

/**
 * <pre>
 *     限流器适配器
 * </pre>
 *
 */
public interface RateLimiterAdapter {
    /**
     * 请求接口执行权限
     *
     * @param timeoutMillis 最多请求超时时间
     * @throws RequestLimitedException 如果超时时间结束
     * @throws IllegalStateException   如果请求被中断
     */
    void requestPermission(long timeoutMillis) throws RequestLimitedException, IllegalStateException;

    /**
     * Exposes the wait timeout, refresh period and per-period limit this adapter holds.
     */
    RateLimiterConfig getRateLimiterConfig();
}
