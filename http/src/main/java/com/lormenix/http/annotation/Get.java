/*
 * Marks a method as a query request, retained at runtime so reflection can read its path, body
 * type and response type.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识查询请求(仅限修饰方法)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get {
    @Deprecated
    String METHOD_NAME = "GET";

    String value() default "";

    /**
     * Form-urlencoded by default, the same as Delete and Head.
     */
    BodyType bodyType() default BodyType.X_WWW_FORM_URLENCODED;

    ResponseType responseType() default ResponseType.APPLICATION_JSON;
}
