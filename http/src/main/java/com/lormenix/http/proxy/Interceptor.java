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
 * 请求拦截器. Interceptors run in the order they were added; the first non-null result is the
 * call's result.
 */
public interface Interceptor {
    /**
     * Runs before the request is sent.
     *
     * @return null to go on, else the call's result, and no request is sent
     */
    <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType,
                        HttpExecutor executor) throws HttpClientException;

    /**
     * Runs after the reply arrives and before it is parsed.
     *
     * @return null to go on, else the call's result, and the reply is closed unparsed
     */
    <T> T beforeParse(Method method, Request request, BodyType bodyType, ResponseType responseType,
                      HttpResponse response, HttpParser parser) throws HttpClientException;
}
