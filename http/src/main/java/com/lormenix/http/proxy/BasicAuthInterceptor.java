/*
 * Builds the Basic credentials once in the constructor and adds them to each request as an
 * Authorization header.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.Request;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Adds {@code Authorization: Basic base64(username:password)} to every request.
 */
public class BasicAuthInterceptor extends InterceptorAdaptor {
    private final String authorization;

    public BasicAuthInterceptor(String username, String password, Charset charset) {
        // For "ann" and "pw", the bytes of "ann:pw" in the given charset are base64-encoded; the
        // charset matters only for non-ASCII names or passwords.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(charset));
    }

    @Override
    public <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType,
                               HttpExecutor executor) throws HttpClientException {
        request.addHeader("Authorization", authorization);
        // Returns null; the only effect is the added header.
        return null;
    }
}
