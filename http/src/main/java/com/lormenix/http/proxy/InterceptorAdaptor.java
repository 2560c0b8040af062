/*
 * Gives both Interceptor hooks a body that returns null, so an interceptor built on it lets every
 * call go on and every reply be parsed unless a subclass overrides the hook it needs.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.Request;
import com.lormenix.http.parser.HttpParser;

import java.lang.reflect.Method;

/**
 * An Interceptor that does nothing; extend it and override what is needed.
 */
public abstract class InterceptorAdaptor implements Interceptor {
    @Override
    public <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType,
                               HttpExecutor executor) throws HttpClientException {
        return null;
    }

    /**
     * Null lets the reply go on to the parser; any other value would become the call's result.
     */
    @Override
    public <T> T beforeParse(Method method, Request request, BodyType bodyType, ResponseType responseType,
                             HttpResponse response, HttpParser parser) throws HttpClientException {
        return null;
    }
}
