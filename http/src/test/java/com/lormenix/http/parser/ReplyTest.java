/*
 * Checks how a proxy turns replies from the loopback server into each declared return type. Every
 * test first sets the server's reply and then calls one method of Api, whose response type decides
 * whether the body is read as JSON, XML, text, a stream or headers. JUnit builds a new instance
 * for each test, so each gets its own server and proxy, closed afterwards.
 */
package com.lormenix.http.parser;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.LoopbackServer;
import com.lormenix.http.User;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.Head;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.contract.Header;
import com.lormenix.http.proxy.HttpClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplyTest {
    private static final Charset GBK = Charset.forName("GBK");
    private final LoopbackServer server = new LoopbackServer();
    private final Api api = server.proxy(Api.class);

    /**
     * Declares Exception only because the server field's constructor can throw IOException.
     */
    ReplyTest() throws Exception {
    }

    /**
     * This host is never contacted: LoopbackServer.proxy replaces it with the local server's
     * address.
     */
    @Rest("http://example.invalid/api")
    interface Api {
        @Get("/user")
        User user();

        @Get("/user")
        Map<String, Object> map();

        @Get("/users")
        List<User> users();

        @Get(value = "/xml", responseType = ResponseType.APPLICATION_XML)
        User xml();

        @Get(value = "/text", responseType = ResponseType.TEXT)
        String text();

        /**
         * number, any and flag share one path with text so the same reply can be read as int,
         * Object and boolean.
         */
        @Get(value = "/text", responseType = ResponseType.TEXT)
        int number();

        @Get(value = "/text", responseType = ResponseType.TEXT)
        Object any();

        @Get(value = "/text", responseType = ResponseType.TEXT)
        boolean flag();

        @Get(value = "/stream", responseType = ResponseType.STREAM)
        InputStream stream();

        @Head("/head")
        Header[] head();

        @Get("/void")
        void nothing();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void jsonReplyIntoPojoMapAndGenericList() {
        // The unknown field has no match in User; the test expects the POJO read to skip it while
        // the map keeps it.
        server.reply("application/json", "{\"id\":1,\"name\":\"ann\",\"unknown\":true}");
        assertEquals("ann", api.user().name);
        assertEquals(true, api.map().get("unknown"));
        server.reply("application/json", "[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bo\"}]");
        List<User> users = api.users();
        assertEquals(2, users.get(1).id);
        assertEquals("bo", users.get(1).name);
    }

    @Test
    void xmlReplyIntoPojo() {
        server.reply("application/xml", "<User><id>5</id><name>eve</name></User>");
        User user = api.xml();
        assertEquals(5, user.id);
        assertEquals("eve", user.name);
    }

    @Test
    void textReplyIntoStringPrimitivesAndCharsets() {
        server.reply("text/plain", "42\n");
        assertEquals(42, api.number());
        // Read as int, the text 42 followed by a newline gives 42, but an Object return gets the
        // text unchanged, newline included.
        assertEquals("42\n", api.any());
        server.reply("text/plain", "true");
        assertTrue(api.flag());
        // The charset in the Content-Type header decodes these GBK bytes.
        server.reply("text/plain; charset=GBK", "你好".getBytes(GBK));
        assertEquals("你好", api.text());
        server.reply("text/plain", "你好".getBytes(GBK));
        ((HttpClientConfig) api).setCharset(GBK);
        assertEquals("你好", api.text());
    }

    @Test
    void streamReplyIsReadAfterTheCallReturns() throws Exception {
        // 300,000 bytes take many 4096-byte reads after api.stream() returns, so the reply must
        // stay open until the stream is closed.
        byte[] content = new byte[300_000];
        Arrays.fill(content, (byte) 'x');
        server.reply("application/octet-stream", content);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = api.stream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        }
        assertArrayEquals(content, read.toByteArray());
    }

    @Test
    void headReturnsTheReplyHeaders() throws Exception {
        server.header("X-Custom", "yes");
        // Compares names ignoring case, so the match does not depend on the case the header comes
        // back in.
        Header custom = Arrays.stream(api.head()).filter(h -> h.getName().equalsIgnoreCase("X-Custom"))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("yes", custom.getValue());
        // take confirms the request was sent with the HEAD method.
        assertEquals("HEAD", server.take().method);
    }

    @Test
    void voidCallsReleaseTheirConnection() {
        // The default pool has two connections a route: a reply left open would block the third call.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 4; i++) {
                api.nothing();
            }
        });
        // All four calls reached the server, so none was held up or skipped.
        assertEquals(4, server.received.size());
    }

    @Test
    void replyThatIsNotJsonFailsWithTheCodecErrorAsCause() {
        server.reply("application/json", "not json");
        HttpClientException error = assertThrows(HttpClientException.class, api::user);
        assertEquals("error parsing http response", error.getMessage());
        assertInstanceOf(UncheckedIOException.class, error.getCause());
        // The request did reach the server: the failure comes from parsing the reply, not from
        // sending.
        assertFalse(server.received.isEmpty());
    }
}
