/*
 * Marks a method parameter as a request parameter; value has no default, so every use must give
 * the name.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识请求参数(仅限修饰方法入参数)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    String value();
}
