/*
 * Defines a contract for sending HTTP requests in which every default method ends in the single
 * abstract exchange that takes a java.lang.reflect.Type, so an implementation needs to supply only
 * that one method. The GET and POST helpers fix the HTTP method and, in the JSON variants, the
 * body and response types as well, then pass the caller's URL, headers, URI variables and body on
 * unchanged. Overloads that take a Class go through the Class-typed exchange, and those that take
 * a TypeReference unwrap it with getType(), before reaching the abstract method. Every GET helper
 * passes a null request body.
 */
package com.lormenix.http.contract;

import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.HttpMethod;
import com.lormenix.http.annotation.ResponseType;

import java.lang.reflect.Type;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * http操作基本规范
 * </p>
 */
public interface HttpOperations {

    /**
     * GET请求, x-www-form-urlencoded入参, json出参
     */
    default <T> T getForJsonEntity(@Nonnull String url, @Nonnull Type type, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables) {
        // The argument is a Type, so this call binds directly to the abstract exchange; the body
        // type is form-urlencoded while the response is read as JSON, and the request body is
        // always null.
        return exchange(url, HttpMethod.GET, BodyType.X_WWW_FORM_URLENCODED, ResponseType.APPLICATION_JSON, type, httpHeaders, uriVariables, null);
    }

    /**
     * @see HttpOperations#getForJsonEntity
     */
    default <T> T getForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Type type, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables) {
        // The caller picks the body and response types here, but the request body is still fixed
        // at null.
        return exchange(url, HttpMethod.GET, bodyType, responseType, type, httpHeaders, uriVariables, null);
    }

    /**
     * @see HttpOperations#getForJsonEntity
     */
    default <T> T getForJsonEntity(@Nonnull String url, @Nonnull Class<T> responseEntityClass, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables) {
        // With a Class argument, overload resolution selects the Class-typed exchange, which
        // widens it to Type and forwards it to the abstract method.
        return exchange(url, HttpMethod.GET, BodyType.X_WWW_FORM_URLENCODED, ResponseType.APPLICATION_JSON, responseEntityClass, httpHeaders, uriVariables, null);
    }

    /**
     * @see HttpOperations#getForJsonEntity
     */
    default <T> T getForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Class<T> responseEntityClass, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables) {
        // Takes the same Class route as the JSON variant, with the caller's body and response
        // types.
        return exchange(url, HttpMethod.GET, bodyType, responseType, responseEntityClass, httpHeaders, uriVariables, null);
    }

    /**
     * @see HttpOperations#getForJsonEntity
     */
    default <T> T getForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull TypeReference<T> typeReference, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables) {
        // getType() is called before anything is sent, so a null typeReference fails here with a
        // NullPointerException.
        return exchange(url, HttpMethod.GET, bodyType, responseType, typeReference.getType(), httpHeaders, uriVariables, null);
    }

    /**
     * POST请求, json入参, json出参
     */
    default <T> T postForJsonEntity(@Nonnull String url, @Nonnull Type type, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // Unlike the GET helpers, both the body type and the response type are JSON, and the
        // caller's requestBody is forwarded, possibly null.
        return exchange(url, HttpMethod.POST, BodyType.APPLICATION_JSON, ResponseType.APPLICATION_JSON, type, httpHeaders, uriVariables, requestBody);
    }

    /**
     * @see HttpOperations#postForJsonEntity
     */
    default <T> T postForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Type type, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // All four varying inputs come from the caller, so this is the abstract exchange with only
        // the method fixed to POST.
        return exchange(url, HttpMethod.POST, bodyType, responseType, type, httpHeaders, uriVariables, requestBody);
    }

    /**
     * @see HttpOperations#postForJsonEntity
     */
    default <T> T postForJsonEntity(@Nonnull String url, @Nonnull Class<T> responseEntityClass, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // A Class argument takes the Class-typed exchange overload first, then reaches the
        // abstract method as a Type.
        return exchange(url, HttpMethod.POST, BodyType.APPLICATION_JSON, ResponseType.APPLICATION_JSON, responseEntityClass, httpHeaders, uriVariables, requestBody);
    }

    /**
     * @see HttpOperations#postForJsonEntity
     */
    default <T> T postForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Class<T> responseEntityClass, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // Same Class-to-Type route as the other Class overloads, with the body and response types
        // left to the caller.
        return exchange(url, HttpMethod.POST, bodyType, responseType, responseEntityClass, httpHeaders, uriVariables, requestBody);
    }

    /**
     * @see HttpOperations#postForJsonEntity
     */
    default <T> T postForEntity(@Nonnull String url, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull TypeReference<T> typeReference, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // The TypeReference is unwrapped here rather than passed to the TypeReference exchange
        // overload, and both paths end at the abstract method.
        return exchange(url, HttpMethod.POST, bodyType, responseType, typeReference.getType(), httpHeaders, uriVariables, requestBody);
    }

    /**
     * 以指定请求方法发送请求
     */
    default <T> T exchange(@Nonnull String url, @Nonnull HttpMethod method, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Class<T> responseEntityClass, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // Without the cast, overload resolution picks this method again and recurses until
        // StackOverflowError.
        return exchange(url, method, bodyType, responseType, (Type) responseEntityClass, httpHeaders, uriVariables, requestBody);
    }

    /**
     * 以指定请求方法发送请求
     */
    default <T> T exchange(@Nonnull String url, @Nonnull HttpMethod method, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull TypeReference<T> typeReference, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody) {
        // Because getType() returns a Type, this call goes straight to the abstract exchange and
        // needs no cast.
        return exchange(url, method, bodyType, responseType, typeReference.getType(), httpHeaders, uriVariables, requestBody);
    }

    /**
     * 以指定请求方法发送请求
     */
    <T> T exchange(@Nonnull String url, @Nonnull HttpMethod method, @Nonnull BodyType bodyType, @Nonnull ResponseType responseType, @Nonnull Type type, @Nullable Map<String, String> httpHeaders, @Nullable Map<String, Object> uriVariables, @Nullable Object requestBody);
}
