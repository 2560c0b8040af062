/*
 * Pairs an async callback with the type its result is decoded to. That type is taken from the
 * declared generic type of the method parameter that received the callback.
 */
package com.lormenix.http.contract;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

/**
 * 异步请求回调及其结果类型
 */
public class CallbackHandler {
    private final Callback<?> callback;
    private final Type responseType;

    public CallbackHandler(Callback<?> callback, Parameter parameter) {
        this.callback = callback;
        // The T of a Callback<T> parameter; a raw Callback gets Object.
        Type type = parameter.getParameterizedType();
        // Callback<List<User>> gives List<User>; only the first type argument is read.
        this.responseType = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }

    public Callback<?> getCallback() {
        return callback;
    }

    public Type getResponseType() {
        return responseType;
    }
}
