/*
 * Before each request, finds the RateLimiter annotation for the invoked method and caches the
 * result per Method in a static cache shared by all instances. It then asks the adapter from
 * RateLimiterManager for a permit, waiting up to the annotation's timeout. Methods without the
 * annotation go straight through, and beforeRequest returns null in both cases.
 */
package com.lormenix.http.ratelimiter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.Request;
import com.lormenix.http.proxy.InterceptorAdaptor;
import com.lormenix.http.ratelimiter.adapter.RateLimiterAdapter;
import com.lormenix.http.util.AnnotationUtil;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

/**
 * <pre>
 *     限流拦截器
 * </pre>
 *
 */
public class RateLimiterInterceptor extends InterceptorAdaptor {
    /**
     * Holds at most 1000 methods and drops an entry after 5 minutes without a read. A later call
     * to that method runs the annotation lookup again.
     */
    private static Cache<Method, RateLimiterHolder> cache = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterAccess(Duration.ofMinutes(5)).build();

    @Override
    public <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType, HttpExecutor executor) throws HttpClientException {
        try {
            // The loader runs only on a cache miss. Unannotated methods are stored as EMPTY rather
            // than null, because Guava's Cache.get rejects a null result from a loader.
            RateLimiterHolder rateLimiterHolder = cache.get(method, () -> {
                RateLimiter rateLimiter = AnnotationUtil.findAnnotation(method, RateLimiter.class);
                if (rateLimiter == null) {
                    return RateLimiterHolder.EMPTY;
                }
                return new RateLimiterHolder(rateLimiter);
            });
            if (rateLimiterHolder.rateLimiter == null) {
                return null;
            }
            RateLimiterAdapter rateLimiterAdapter = RateLimiterManager.getRateLimiterAdapter(rateLimiterHolder.rateLimiter);
            // May block for up to timeoutForWaitLimit milliseconds. Under the adapter contract, it
            // throws RequestLimitedException when that wait ends, and the exception leaves
            // beforeRequest unchanged.
            rateLimiterAdapter.requestPermission(rateLimiterHolder.rateLimiter.timeoutForWaitLimit());
            return null;
        } catch (ExecutionException e) {
            // Only loader failures reach this point; the cause is unwrapped so callers see the
            // underlying error.
            throw new HttpClientException("load cache error", e.getCause());
        }
    }

    private static class RateLimiterHolder {
        /**
         * Sentinel for an unannotated method, so every cached value is non-null.
         */
        private static final RateLimiterHolder EMPTY = new RateLimiterHolder(null);
        @Nullable
        private final RateLimiter rateLimiter;

        private RateLimiterHolder(@Nullable RateLimiter rateLimiter) {
            this.rateLimiter = rateLimiter;
        }
    }
}
