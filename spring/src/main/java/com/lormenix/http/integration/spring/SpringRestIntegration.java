package com.lormenix.http.integration.spring;

import com.lormenix.http.proxy.Interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Load this rest interface's implement class with more care about rest interceptor
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
@Documented
public @interface SpringRestIntegration {

    /**
     * Bean name of the generated proxy, defaults to the decapitalized simple name of the interface
     */
    String name() default "";

    /**
     * Extra interceptors with bean ref, only would be working for this rest api
     */
    String[] interceptorsRef() default {};

    /**
     * Extra interceptors, if the bean which is associated with those interceptors can't be found in the bean
     * configure file, would instantiate them. Only would be working for this rest api
     */
    Class<? extends Interceptor>[] interceptorClasses() default {};

    /**
     * This rest api userAgent string<br>
     * Use ${property.path} placeholder to ref property value
     */
    String userAgent() default "";

    /**
     * This rest api userAgent string<br>
     * If {@link #userAgent()} is also set, an exception would be thrown
     */
    String userAgentString() default "";

    /**
     * This rest api charset<br>
     * Use ${property.path} placeholder to ref property value
     */
    String charset() default "UTF-8";

    /**
     * Charset given as a plain string. It is read together with charset, and the error raised for
     * a clash says the two cannot be set at the same time.
     */
    String charsetString() default "";

    /**
     * This rest api socket timeout<br>
     * Use ${property.path} placeholder to ref property value
     */
    int socketTimeout() default EnableRest.NOT_SET_INT;

    /**
     * Socket timeout given as a string, paired with socketTimeout. The two cannot be set at the
     * same time, and it takes effect only with a connect timeout.
     */
    String socketTimeoutString() default "";

    /**
     * This rest api connect timeout<br>
     * Use ${property.path} placeholder to ref property value
     */
    int connectTimeout() default EnableRest.NOT_SET_INT;

    /**
     * Connect timeout given as a string, paired with connectTimeout. The two cannot be set at the
     * same time, and it takes effect only with a socket timeout.
     */
    String connectTimeoutString() default "";

}
