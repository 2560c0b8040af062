/*
 * Runs one set of calls against an echo server twice. The first run uses a proxy built by
 * RequestInvoker.create and set up by casting it to HttpClientConfig. The second uses a bean that
 * a Spring context builds from the annotated interface. The URL is the first argument, else a
 * local default. Spring gets it through the api.url system property that the @Rest placeholder
 * reads. Each run prints the echoed method, path, query, body, content type, HEAD headers and
 * async path. It then calls the rate-limited endpoint until a call is refused.
 */
package com.lormenix.http.example;

import com.lormenix.http.annotation.Body;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.Head;
import com.lormenix.http.annotation.Param;
import com.lormenix.http.annotation.Post;
import com.lormenix.http.annotation.QueryParam;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.contract.Header;
import com.lormenix.http.integration.spring.EnableRest;
import com.lormenix.http.integration.spring.SpringRestIntegration;
import com.lormenix.http.proxy.HttpClientConfig;
import com.lormenix.http.proxy.RequestInvoker;
import com.lormenix.http.ratelimiter.RateLimiter;
import com.lormenix.http.ratelimiter.RateLimiterInterceptor;
import com.lormenix.http.ratelimiter.adapter.RequestLimitedException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Calls the stand-in echo server (stubs/EchoServer.java) once through a plain proxy and once
 * through a Spring bean, and prints what comes back. The argument is the server's URL.
 */
public class Example {

    @SpringRestIntegration
    @Rest("${api.url}")
    public interface EchoApi {
        @Get("/users/{id}")
        Map<String, Object> get(@Param("id") int id, @QueryParam(name = "q") String query);

        @Post("/users")
        Map<String, Object> post(@Body User user);

        @Head("/ping")
        Header[] head();

        @Get("/async")
        CompletableFuture<Map<String, Object>> async();

        /**
         * The 500 refresh period here matches the sleep in run, and the loop there stops at the
         * first RequestLimitedException.
         */
        @RateLimiter(name = "example", limitForPeriod = 2, limitRefreshPeriod = 500, timeoutForWaitLimit = 0)
        @Get("/limited")
        Map<String, Object> limited();
    }

    public static class User {
        public String name;
        public int age;

        public User(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    @Configuration
    @EnableRest(basePackageClasses = Example.class, interceptorClasses = RateLimiterInterceptor.class)
    static class SpringConfig {
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080";

        // The cast works because every proxy from create implements HttpClientConfig. setHost
        // replaces the scheme, host, port and path of the @Rest value, so the placeholder is not
        // used on this path.
        EchoApi plain = RequestInvoker.create(EchoApi.class);
        ((HttpClientConfig) plain).setHost(url);
        ((HttpClientConfig) plain).addInterceptor(new RateLimiterInterceptor());
        run("plain proxy", plain);

        // Set before the context is created, since the @Rest value of the scanned interface refers
        // to this property.
        System.setProperty("api.url", url);
        // try-with-resources closes the context, and its beans with it, once the run ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringConfig.class)) {
            run("spring bean", context.getBean(EchoApi.class));
        }
    }

    private static void run(String title, EchoApi api) throws Exception {
        System.out.println("== " + title);
        // Id 7 fills the {id} template, giving /users/7, and "hello world" is sent as the q query
        // parameter.
        Map<String, Object> get = api.get(7, "hello world");
        System.out.println("GET   " + get.get("method") + " " + get.get("path") + "?" + get.get("query"));
        Map<String, Object> post = api.post(new User("ann", 30));
        // The echo returns the request headers as a nested map, so it is cast to read the
        // Content-type entry sent with the JSON body.
        System.out.println("POST  " + post.get("body") + " as " + ((Map<?, ?>) post.get("headers")).get("Content-type"));
        System.out.println("HEAD  " + Arrays.stream(api.head())
                .map(header -> header.getName() + ": " + header.getValue())
                .collect(Collectors.joining(", ")));
        // Waits at most five seconds; a slower reply makes get throw TimeoutException and ends
        // main.
        System.out.println("ASYNC " + api.async().get(5, TimeUnit.SECONDS).get("path"));
        // Limiters are shared by name, so each run starts in a fresh period of "example".
        Thread.sleep(500);
        // The loop has no bound and ends only when a call throws RequestLimitedException; call
        // counts the attempts, the refused one included.
        for (int call = 1; ; call++) {
            try {
                api.limited();
                System.out.println("LIMIT call " + call + " passed");
            } catch (RequestLimitedException e) {
                System.out.println("LIMIT call " + call + " refused: " + e);
                break;
            }
        }
    }
}
