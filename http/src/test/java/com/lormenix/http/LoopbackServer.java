/*
 * Runs a JDK HttpServer on a free loopback port that answers every path with one configurable
 * reply and queues each request it gets. Tests set the reply, extra headers and a delay through
 * chained setters, aim a proxy at it with proxy, then read what was sent with take or the public
 * received queue. handle runs on a cached pool, so the reply fields are volatile to make a test
 * thread's latest setting visible to the handler.
 */
package com.lormenix.http;

import com.lormenix.http.proxy.HttpClientConfig;
import com.lormenix.http.proxy.RequestInvoker;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A real HTTP server on 127.0.0.1 for the tests: it records each request and answers with the
 * reply that the test set.
 */
public class LoopbackServer implements AutoCloseable {
    /**
     * Public so tests can check its size or emptiness directly, for example that a rejected call
     * sent nothing.
     */
    public final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private final Map<String, String> replyHeaders = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;
    private volatile String contentType = "application/json";
    private volatile byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
    private volatile long delayMillis;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A proxy of the interface whose host is this server, under the path /api. */
    public <T> T proxy(Class<T> api) {
        T proxy = RequestInvoker.create(api);
        ((HttpClientConfig) proxy).setHost(url() + "/api");
        return proxy;
    }

    public LoopbackServer reply(String contentType, byte[] reply) {
        this.contentType = contentType;
        this.reply = reply;
        return this;
    }

    public LoopbackServer reply(String contentType, String reply) {
        return reply(contentType, reply.getBytes(StandardCharsets.UTF_8));
    }

    public LoopbackServer header(String name, String value) {
        replyHeaders.put(name, value);
        return this;
    }

    public LoopbackServer delay(long millis) {
        this.delayMillis = millis;
        return this;
    }

    /** The next request received, waiting up to 5 seconds. */
    public Received take() throws InterruptedException {
        // Returns requests in arrival order; the 5-second limit turns a call that never sent
        // anything into an assertion failure instead of a hang.
        Received request = received.poll(5, TimeUnit.SECONDS);
        if (request == null) throw new AssertionError("no request reached the server");
        return request;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            // Reads the whole body before replying, stopping when read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders(), body.toByteArray()));
        try {
            // A zero delay does not pause; a test sets a longer one so the client's wait for the
            // reply can time out.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        replyHeaders.forEach(exchange.getResponseHeaders()::add);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A HEAD request, or an empty reply, is answered with length -1, which HttpServer takes as
        // no body, and nothing is written.
        boolean empty = "HEAD".equals(exchange.getRequestMethod()) || reply.length == 0;
        exchange.sendResponseHeaders(200, empty ? -1 : reply.length);
        if (!empty) exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Override
    public void close() {
        // Stops without waiting for open exchanges, then interrupts any handler still sleeping in
        // its delay.
        server.stop(0);
        pool.shutdownNow();
    }

    /** Decodes a query string or a urlencoded form into its names and values. */
    public static Map<String, List<String>> form(String encoded) throws UnsupportedEncodingException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        // A null string, as getRawQuery gives for a URI without a query, yields an empty map.
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            // Splits at the first '=' only; repeated names gather their values in order, and a
            // name without '=' maps to null, so a=1&a=2&b gives {a=[1, 2], b=[null]}.
            form.computeIfAbsent(URLDecoder.decode(nameValue[0], "UTF-8"), k -> new ArrayList<>())
                    .add(nameValue.length < 2 ? null : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return form;
    }

    public static class Received {
        public final String method;
        public final URI uri;
        public final Headers headers;
        public final byte[] bytes;
        public final String body;

        Received(String method, URI uri, Headers headers, byte[] bytes) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public Map<String, List<String>> query() throws UnsupportedEncodingException {
            return form(uri.getRawQuery());
        }
    }
}
