/*
 * Marks a method as a POST request, retained at runtime so reflection can read its path, body type
 * and response type.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识POST请求(仅限修饰方法)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Post {
    @Deprecated
    String METHOD_NAME = "POST";
    String value() default "";

    /**
     * JSON by default, as in Put and Patch, where Get uses form-urlencoded.
     */
    BodyType bodyType() default BodyType.APPLICATION_JSON;

    ResponseType responseType() default ResponseType.APPLICATION_JSON;
}
