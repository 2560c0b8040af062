/*
 * Signals that a limiter refused a permit. As an HttpClientException subtype, it can pass through
 * beforeRequest, which declares only that type.
 */
package com.lormenix.http.ratelimiter.adapter;

import com.lormenix.http.HttpClientException;

/**
 * <pre>
 *     当限流器到达限流标准时抛出的异常
 * </pre>
 *
 */
public class RequestLimitedException extends HttpClientException {
    private static final long serialVersionUID = -825222497315773263L;

    public RequestLimitedException(String message) {
        super(message);
    }
}
