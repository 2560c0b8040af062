/*
 * Declares a request header as a name and value pair on an interface, a method or a parameter.
 * When the annotation is repeated on one element, Java stores the copies in the nested List
 * container.
 */
package com.lormenix.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识请求头(可修饰类型、方法和入参数, 可重复)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
@Documented
@Repeatable(Header.List.class)
public @interface Header {
    String name();

    String value();

    /**
     * Holds repeated {@link Header}s; read them with getAnnotationsByType.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
    @Documented
    @interface List {
        Header[] value();
    }
}
