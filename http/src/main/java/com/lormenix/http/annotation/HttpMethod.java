/*
 * Lists nine HTTP request method names as constants.
 */
package com.lormenix.http.annotation;

/**
 * http请求方法
 */
public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH;
}
