/*
 * Marks a method parameter as a single query parameter; the required name attribute gives its key,
 * and the marker appears in generated docs.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识查询请求参数(仅限修饰方法入参数)
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueryParam {
    String name();
}
