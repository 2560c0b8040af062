package com.lormenix.http.integration.spring;

import com.lormenix.http.proxy.Interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * enable rest auto detect for spring
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RestBeanRegister.class)
public @interface EnableRest {

    // Sentinel used as the default of socketTimeout and connectTimeout here and on
    // SpringRestIntegration, marking a timeout as not given.
    int NOT_SET_INT = -1;

    /**
     * Set the packages to auto detect rest api
     */
    String[] basePackages() default {};

    /**
     * These interceptors are instantiated directly and will work with any rest api
     * If you want them do work for a special rest api, you should use {@link SpringRestIntegration} on the interface
     */
    Class<? extends Interceptor>[] interceptorClasses() default {};

    /**
     * These interceptor bean ref will weaving with any rest api, if the interceptor can't find matched bean, the
     * application will fail to start
     */
    String[] interceptorsRef() default {};

    /**
     * The packages of these classes will be auto detected for rest api
     */
    Class<?>[] basePackageClasses() default {};

    /**
     * All packages under these packages would not be auto detect
     */
    String[] excludePackages() default {};

    /**
     * Not auto detect for these classes
     */
    Class<?>[] excludeClasses() default {};

    /**
     * Auto generate client with this global userAgent string<br>
     * Use ${property.path} placeholder to ref property value
     * If the userAgent has already be set on {@link SpringRestIntegration}, this value would be override
     */
    String userAgent() default "";

    /**
     * Auto generate client with this global userAgent string
     * If the userAgent has already be set on {@link SpringRestIntegration}, this value would be override
     * If {@link #userAgent()} is also set, an exception would be thrown
     */
    String userAgentString() default "";

    /**
     * Auto generate client with this global charset<br>
     * Use ${property.path} placeholder to ref property value
     * If the charset has already be set on {@link SpringRestIntegration}, this value would be override
     */
    String charset() default "UTF-8";

    // Charset given as a plain string. It is read together with charset, and the error raised for
    // a clash says the two cannot be set at the same time.
    String charsetString() default "";

    /**
     * Auto generate client with this global socket timeout<br>
     * Use ${property.path} placeholder to ref property value
     * If the socketTimeout has already be set on {@link SpringRestIntegration}, this value would be override
     */
    int socketTimeout() default NOT_SET_INT;

    // Socket timeout given as a string, paired with socketTimeout. The two cannot be set at the
    // same time.
    String socketTimeoutString() default "";

    /**
     * Auto generate client with this global connect timeout<br>
     * Use ${property.path} placeholder to ref property value
     * If the connectTimeout has already be set on {@link SpringRestIntegration}, this value would be override
     */
    int connectTimeout() default NOT_SET_INT;

    // Connect timeout given as a string, paired with connectTimeout. The two cannot be set at the
    // same time.
    String connectTimeoutString() default "";

}
