/*
 * Marks a method as a header-only query request, retained at runtime; unlike Get, it has no
 * responseType attribute.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识查询头信息请求(仅限修饰方法)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Head {
    String value() default "";

    BodyType bodyType() default BodyType.X_WWW_FORM_URLENCODED;
}
