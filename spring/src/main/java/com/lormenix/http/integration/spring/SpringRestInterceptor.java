package com.lormenix.http.integration.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * mark the interceptor with this, it will also be a spring bean and support dependence injection, you will manage
 * the bean scope of this.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
@Documented
public @interface SpringRestInterceptor {

    /**
     * Alias of the Component bean name. This is the name to list in interceptorsRef.
     */
    @AliasFor(annotation = Component.class, value = "value")
    String name() default "";

    /**
     * Same bean name as name(); either attribute may be used.
     */
    @AliasFor(annotation = Component.class)
    String value() default "";

}
