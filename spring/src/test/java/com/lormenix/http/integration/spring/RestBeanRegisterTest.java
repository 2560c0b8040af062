package com.lormenix.http.integration.spring;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.LoopbackServer;
import com.lormenix.http.LoopbackServer.Received;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.Request;
import com.lormenix.http.integration.spring.apis.Apis;
import com.lormenix.http.proxy.InterceptorAdaptor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class RestBeanRegisterTest {
    private final LoopbackServer server = new LoopbackServer();

    public RestBeanRegisterTest() throws Exception {
    }

    /** Appends its class name to the X-Order header, so the server sees the order they ran in. */
    public static class Mark extends InterceptorAdaptor {
        @Override
        public <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType,
                                   HttpExecutor executor) {
            request.addHeader("X-Order", request.getHeaderMap().getOrDefault("X-Order", "") + getClass().getSimpleName());
            return null;
        }
    }

    @SpringRestInterceptor("a")
    public static class A extends Mark {
    }

    public static class B extends Mark {
    }

    @SpringRestInterceptor("c")
    public static class C extends Mark {
    }

    public static class D extends Mark {
    }

    @Configuration
    @Import({A.class, C.class})
    @EnableRest(basePackageClasses = Apis.class, userAgent = "${ua}", interceptorsRef = "c", interceptorClasses = D.class,
            excludeClasses = Apis.ExcludedApi.class,
            excludePackages = "com.lormenix.http.integration.spring.apis.excluded",
            socketTimeoutString = "${timeout}", connectTimeout = 1000)
    static class Full {
    }

    @Configuration
    @EnableRest(basePackages = "com.lormenix.http.integration.spring.apis")
    static class Plain {
    }

    @Configuration
    @EnableRest(basePackages = "com.lormenix.http.integration.spring.apis", userAgent = "a", userAgentString = "b")
    static class Clash {
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private AnnotationConfigApplicationContext start(Class<?> configuration, String enabled) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("api.url", server.url() + "/api");
        properties.put("ua", "global-agent");
        properties.put("timeout", "500");
        properties.put(RestBeanRegister.REST_ENABLED_NAME, enabled);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(configuration);
        context.refresh();
        return context;
    }

    @Test
    void enableRestRegistersEachInterfaceAsAConfiguredBean() throws Exception {
        try (AnnotationConfigApplicationContext context = start(Full.class, "true")) {
            Apis.UserApi userApi = context.getBean(Apis.UserApi.class);
            assertSame(userApi, context.getBean("userApi"));
            assertEquals("{}", userApi.call());
            Received user = server.take();
            assertEquals("/api/user", user.uri.getPath());
            assertEquals("global-agent", user.headers.getFirst("User-Agent"));
            assertEquals("CD", user.headers.getFirst("X-Order"));

            ((Apis.NamedApi) context.getBean("named")).call();
            Received named = server.take();
            assertEquals("own", named.headers.getFirst("User-Agent"));
            assertEquals("ABCD", named.headers.getFirst("X-Order"));

            assertFalse(context.containsBean("excludedApi"));
            assertFalse(context.containsBean("otherApi"));
            server.delay(1500);
            assertThrows(HttpClientException.class, userApi::call);
        }
    }

    @Test
    void restDisabledRegistersNoProxy() {
        try (AnnotationConfigApplicationContext context = start(Plain.class, "false")) {
            assertThrows(NoSuchBeanDefinitionException.class, () -> context.getBean(Apis.UserApi.class));
        }
    }

    @Test
    void userAgentAndUserAgentStringTogetherStopTheContext() {
        Throwable error = assertThrows(Exception.class, () -> start(Clash.class, "true"));
        while (error.getCause() != null) {
            error = error.getCause();
        }
        assertEquals("userAgent and userAgentString cannot be set at the same time", error.getMessage());
    }
}
