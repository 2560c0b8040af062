/*
 * Collects a class loader, an interface, an optional host and interceptors through chained setters
 * that only store values, then build makes the proxy with RequestInvoker.create and configures it
 * through its HttpClientConfig side. The host is applied only when it is not blank, and
 * interceptors are added in the order the lists gave them, which is the order they run.
 */
package com.lormenix.http.proxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a proxy with {@link RequestInvoker#create}, then sets its host and interceptors.
 */
public class ProxyBuilder {
    private ClassLoader classLoader;
    private Class<?> proxyInterface;
    private String host;
    /**
     * addInterceptors appends, so several calls add up rather than replace one another.
     */
    private final List<Interceptor> interceptors = new ArrayList<>();

    private ProxyBuilder() {

    }

    public static ProxyBuilder newBuilder() {
        return new ProxyBuilder();
    }

    public ProxyBuilder classLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    public ProxyBuilder proxyInterface(Class<?> proxyInterface) {
        this.proxyInterface = proxyInterface;
        return this;
    }

    /**
     * A blank host keeps the one of {@code @Rest}.
     */
    public ProxyBuilder host(String host) {
        this.host = host;
        return this;
    }

    public ProxyBuilder addInterceptors(List<Interceptor> interceptors) {
        this.interceptors.addAll(interceptors);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build() {
        Object proxy = RequestInvoker.create(proxyInterface, classLoader);
        HttpClientConfig config = (HttpClientConfig) proxy;
        if (StringUtils.isNotBlank(host)) {
            config.setHost(host);
        }
        interceptors.forEach(config::addInterceptor);
        return (T) proxy;
    }
}
