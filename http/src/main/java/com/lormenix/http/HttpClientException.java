package com.lormenix.http;

/**
 * Unchecked, so that it passes through Supplier and interceptor calls without a throws clause.
 */
public class HttpClientException extends RuntimeException {
    private static final long serialVersionUID = 2433390843862367493L;

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
