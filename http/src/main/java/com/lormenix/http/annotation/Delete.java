/*
 * Marks a method as a delete request, retained at runtime so reflection can read its path, body
 * type and response type.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识删除请求(仅限修饰方法)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Delete {
    String value() default "";

    /**
     * Defaults to form-urlencoded, unlike Post, Put and Patch, which default to JSON.
     */
    BodyType bodyType() default BodyType.X_WWW_FORM_URLENCODED;

    ResponseType responseType() default ResponseType.APPLICATION_JSON;
}
