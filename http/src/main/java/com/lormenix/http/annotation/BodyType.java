package com.lormenix.http.annotation;

/**
 * http请求入参类型
 */
public enum BodyType {
    /**
     * Form Data(multipart/form-data)
     */
    FORM_DATA,

    /**
     * x-www-form-urlencoded(application/x-www-form-urlencoded)
     */
    X_WWW_FORM_URLENCODED,

    /**
     * json请求入参
     */
    APPLICATION_JSON,

    /**
     * xml请求入参
     */
    APPLICATION_XML;
}
