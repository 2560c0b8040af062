/*
 * Exercises what a proxy offers beyond plain annotated calls: asynchronous and callback returns,
 * the HttpOperations calls, per-proxy configuration through HttpClientConfig, interceptors,
 * ProxyBuilder and the errors raised for misuse. Each test has its own loopback server, which
 * answers USER unless the test sets another reply, and a proxy of Api whose config field is the
 * same object cast to HttpClientConfig. Settings changed through config stay on that proxy for the
 * rest of the test.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.LoopbackServer;
import com.lormenix.http.LoopbackServer.Received;
import com.lormenix.http.User;
import com.lormenix.http.annotation.Body;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.HttpMethod;
import com.lormenix.http.annotation.Param;
import com.lormenix.http.annotation.Post;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.contract.Callback;
import com.lormenix.http.contract.HttpOperations;
import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.contract.TypeReference;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.HttpExecutorFactory;
import com.lormenix.http.executor.Request;
import com.lormenix.http.parser.HttpParser;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyConfigTest {
    /**
     * Serves both as the default JSON reply and as the expected text when a TEXT method reads it
     * raw.
     */
    private static final String USER = "{\"id\":1,\"name\":\"ann\"}";
    private final LoopbackServer server = new LoopbackServer().reply("application/json", USER);
    private final Api api = server.proxy(Api.class);
    private final HttpClientConfig config = (HttpClientConfig) api;

    ProxyConfigTest() throws Exception {
    }

    @Rest("http://example.invalid/api")
    interface Api {
        @Get("/user")
        CompletableFuture<User> future();

        @Get(value = "/text", responseType = ResponseType.TEXT)
        Future<String> futureText();

        /**
         * first and last put the Callback at opposite ends of the parameter list; both are
         * expected to work.
         */
        @Get("/user")
        User first(Callback<User> callback, @Param("a") String a);

        @Get("/user")
        User last(@Param("a") String a, Callback<User> callback);

        @Post(value = "/body", responseType = ResponseType.TEXT)
        String body(@Body Map<String, String> body);

        @Get(value = "/text", responseType = ResponseType.TEXT)
        String text();

        /**
         * A default method on the interface; the test expects its body to run and call the proxy's
         * annotated text method twice.
         */
        default String twice() {
            return text() + text();
        }

        /**
         * Has no HTTP method annotation; calling it is expected to throw IllegalStateException
         * without sending anything.
         */
        void unannotated();
    }

    /** Marks the thread it runs on and the status of each reply, whose content it may replace. */
    static class Recorder extends InterceptorAdaptor {
        /**
         * A thread-safe list because calls may run on pool threads while the test thread reads it;
         * each call adds two entries, the thread name then the status line.
         */
        final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * When set, beforeParse swaps the reply body for this text as text/plain UTF-8, so the
         * parsed result becomes it.
         */
        String replacement;

        @Override
        public <T> T beforeRequest(Method method, Request request, BodyType bodyType, ResponseType responseType,
                                   HttpExecutor executor) {
            seen.add(Thread.currentThread().getName());
            return null;
        }

        @Override
        public <T> T beforeParse(Method method, Request request, BodyType bodyType, ResponseType responseType,
                                 HttpResponse response, HttpParser parser) {
            seen.add("status " + response.getStatusCode());
            if (replacement != null) {
                response.setContent(replacement, "text/plain", StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private static ExecutorService pool(String name) {
        return Executors.newSingleThreadExecutor(task -> new Thread(task, name));
    }

    @Test
    void asyncCallsCompleteOnTheirPool() throws Exception {
        Recorder recorder = new Recorder();
        config.addInterceptor(recorder);
        // The default pool is static, shared state: the previous one is returned and restored in
        // finally so later tests keep it.
        ExecutorService old = HttpExecutorFactory.setDefaultThreadPool(pool("default-pool"));
        try {
            assertEquals(USER, api.futureText().get(5, TimeUnit.SECONDS));
        } finally {
            HttpExecutorFactory.setDefaultThreadPool(old);
        }
        // Removing and adding again leaves one registration of recorder, whose seen list carries
        // on: index 0 is the first call's thread, 1 its status, 2 the second call's thread.
        config.removeInterceptors(recorder);
        // A pool set on the proxy is expected to replace the default pool for this proxy's async
        // calls.
        config.setThreadPool(pool("own-pool"));
        config.addInterceptor(recorder);
        assertEquals("ann", api.future().get(5, TimeUnit.SECONDS).name);
        assertEquals("default-pool", recorder.seen.get(0));
        assertEquals("own-pool", recorder.seen.get(2));
    }

    @Test
    void callbackReceivesTheReplyOrTheError() throws Exception {
        CompletableFuture<User> first = new CompletableFuture<>();
        // A method taking a Callback returns null at once and passes the parsed reply to the
        // callback later.
        assertNull(api.first((user, error) -> first.complete(user), "x"));
        assertEquals("ann", first.get(5, TimeUnit.SECONDS).name);
        CompletableFuture<User> last = new CompletableFuture<>();
        assertNull(api.last("x", (user, error) -> last.complete(user)));
        assertEquals("ann", last.get(5, TimeUnit.SECONDS).name);
        // take returns the first queued request, the one from first(); its a parameter is x, and
        // the callback argument is not sent as a value.
        assertEquals(Collections.singletonList("x"), server.take().query().get("a"));

        // Port 1 on the loopback address is expected to refuse the connection, so the callback
        // gets an error whose cause is HttpClientException.
        config.setHost("http://127.0.0.1:1/api");
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        api.last("x", (user, error) -> failed.complete(error));
        assertInstanceOf(HttpClientException.class, failed.get(5, TimeUnit.SECONDS).getCause());
    }

    @Test
    void httpOperationsSendAdHocRequests() throws Exception {
        // The proxy also implements HttpOperations for requests not declared on Api.
        HttpOperations operations = (HttpOperations) api;
        Map<String, Object> variables = new HashMap<>();
        variables.put("id", 7);
        variables.put("q", "z");
        // id fills {id}, giving /api/users/7, while q has no placeholder and is sent as the query
        // q=z; the single-entry map becomes a request header.
        User user = operations.getForJsonEntity("/users/{id}", User.class,
                Collections.singletonMap("X-Op", "get"), variables);
        assertEquals("ann", user.name);
        Received get = server.take();
        assertEquals("/api/users/7", get.uri.getPath());
        assertEquals(Collections.singletonMap("q", Collections.singletonList("z")), get.query());
        assertEquals("get", get.headers.getFirst("X-Op"));

        // The two null arguments are accepted, and the User body is written as JSON.
        operations.postForEntity("/users", BodyType.APPLICATION_JSON, ResponseType.APPLICATION_JSON, User.class,
                null, null, new User(2, "bo"));
        assertEquals("{\"id\":2,\"name\":\"bo\"}", server.take().body);

        server.reply("application/json", "[" + USER + "]");
        List<User> users = operations.exchange("/users", HttpMethod.GET, BodyType.X_WWW_FORM_URLENCODED,
                ResponseType.APPLICATION_JSON, new TypeReference<List<User>>() { }, null, null, null);
        assertEquals("ann", users.get(0).name);
        // Passing a CompletableFuture type makes the call asynchronous; the list arrives through
        // the future.
        CompletableFuture<List<User>> future = operations.getForJsonEntity("/users",
                new TypeReference<CompletableFuture<List<User>>>() { }.getType(), null, null);
        assertEquals("ann", future.get(5, TimeUnit.SECONDS).get(0).name);
    }

    @Test
    void configReachesEveryRequest() throws Exception {
        // Replaces the /api base set by LoopbackServer.proxy, so the path becomes /v2/text.
        config.setHost(server.url() + "/v2");
        config.addHeader("X-All", "1");
        config.addParameter("p", "2");
        config.setBasicAuth("user", "pass");
        api.text();
        Received request = server.take();
        assertEquals("/v2/text", request.uri.getPath());
        assertEquals("1", request.headers.getFirst("X-All"));
        assertEquals(Collections.singletonMap("p", Collections.singletonList("2")), request.query());
        // The expected header is Basic plus the Base64 of user:pass in UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8)),
                request.headers.getFirst("Authorization"));

        // The charset set here is expected both in the request's Content-Type and in the encoding
        // of the JSON body.
        config.setCharset(Charset.forName("GBK"));
        api.body(Collections.singletonMap("k", "你好"));
        Received gbk = server.take();
        assertEquals("application/json; charset=GBK", gbk.headers.getFirst("Content-Type"));
        assertEquals("{\"k\":\"你好\"}", new String(gbk.bytes, "GBK"));
    }

    @Test
    void socketTimeoutFailsASlowReplyWhileConnectTimeoutDoesNot() {
        // The server waits 1000 ms before replying; 200 ms in the first argument of setTimeout
        // makes the call fail, while 200 ms in the second lets it succeed, since connecting to
        // loopback is quick and only the reply is slow.
        server.delay(1000);
        config.setTimeout(200, 5000);
        assertThrows(HttpClientException.class, api::text);
        config.setTimeout(5000, 200);
        assertEquals(USER, api.text());
    }

    @Test
    void proxyAndCustomClientCarryTheRequest() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        // The request interceptor counts every request this client sends, showing whether the
        // proxy uses it.
        CloseableHttpClient client = HttpClients.custom()
                .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> sent.incrementAndGet()).build();
        config.setHttpClient(client);
        api.text();
        assertEquals(1, sent.get());
        try (LoopbackServer proxy = new LoopbackServer()) {
            // The greedy .* removes everything up to the last colon of the URL, leaving only the
            // port number.
            config.setProxy("127.0.0.1", Integer.parseInt(proxy.url().replaceAll(".*:", "")), "http");
            api.text();
            // The proxy server receives the absolute target URL, showing the request was routed
            // through it; it answers with its own default reply.
            assertEquals(server.url() + "/api/text", proxy.take().uri.toString());
        }
        // A count of two means the custom client was still in use after the proxy was set.
        assertEquals(2, sent.get());
    }

    @Test
    void interceptorsCanAnswerSeeTheReplyAndBeRemoved() {
        Interceptor answer = new InterceptorAdaptor() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T beforeRequest(Method method, Request request, BodyType bodyType,
                                       ResponseType responseType, HttpExecutor executor) {
                // A non-null result ends the call here: text returns it and no request is sent.
                return (T) "answered";
            }
        };
        config.addInterceptor(answer);
        assertEquals("answered", api.text());
        assertTrue(server.received.isEmpty());
        config.removeInterceptors(answer);

        Recorder recorder = new Recorder();
        recorder.replacement = "seen";
        config.addInterceptor(recorder);
        assertEquals("seen", api.text());
        assertEquals("status 200", recorder.seen.get(1));
        // Removes by class; afterwards the reply is parsed unchanged, and a second removal by
        // class or by the earlier instance throws NoSuchElementException.
        config.removeInterceptors(Recorder.class);
        assertEquals(USER, api.text());
        assertThrows(NoSuchElementException.class, () -> config.removeInterceptors(Recorder.class));
        assertThrows(NoSuchElementException.class, () -> config.removeInterceptors(answer));
    }

    @Test
    void defaultMethodCallsTheAnnotatedOnes() {
        server.reply("text/plain", "ab");
        assertEquals("abab", api.twice());
    }

    @Test
    void proxyBuilderSetsHostAndInterceptors() throws Exception {
        Recorder recorder = new Recorder();
        // The host ending in /built replaces the @Rest base, and the builder's interceptor runs,
        // leaving the status in seen.
        Api built = ProxyBuilder.newBuilder().classLoader(getClass().getClassLoader()).proxyInterface(Api.class)
                .host(server.url() + "/built").addInterceptors(Collections.singletonList(recorder)).build();
        assertEquals(USER, built.text());
        assertEquals("status 200", recorder.seen.get(1));
        assertEquals("/built/text", server.take().uri.getPath());

        List<String> urls = new java.util.ArrayList<>();
        // A blank host is skipped by build, so the @Rest host stays; the interceptor records the
        // URL and answers, so example.invalid is never contacted.
        Api blank = ProxyBuilder.newBuilder().proxyInterface(Api.class).host(" ")
                .addInterceptors(Collections.singletonList(new InterceptorAdaptor() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T beforeRequest(Method method, Request request, BodyType bodyType,
                                               ResponseType responseType, HttpExecutor executor) {
                        urls.add(request.getUrl());
                        return (T) "kept";
                    }
                })).build();
        assertEquals("kept", blank.text());
        assertEquals(Collections.singletonList("http://example.invalid/api/text"), urls);
    }

    @Test
    void mistakesInUseAreRejected() {
        // String.class is not an interface, so no proxy can be made of it.
        assertThrows(IllegalArgumentException.class, () -> RequestInvoker.create(String.class));
        assertThrows(IllegalStateException.class, api::unannotated);
        // An empty host is rejected here, unlike ProxyBuilder, which just skips a blank one.
        assertThrows(IllegalArgumentException.class, () -> config.setHost(""));
        assertTrue(server.received.isEmpty());
    }
}
