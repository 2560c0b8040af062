/*
 * Checks the request side of the proxy: how annotations and arguments become the method, path,
 * query, headers and body that reach the loopback server, and which declarations are rejected
 * before anything is sent. Most tests make a proxy of Api, call one method and inspect the request
 * with take. One test drives HttpExecutorFactory directly, including rebuilding the shared client
 * after it is closed.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.LoopbackServer;
import com.lormenix.http.LoopbackServer.Received;
import com.lormenix.http.User;
import com.lormenix.http.annotation.Body;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.Delete;
import com.lormenix.http.annotation.Expensive;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.Header;
import com.lormenix.http.annotation.Param;
import com.lormenix.http.annotation.ParamHeader;
import com.lormenix.http.annotation.Patch;
import com.lormenix.http.annotation.Post;
import com.lormenix.http.annotation.Put;
import com.lormenix.http.annotation.QueryMap;
import com.lormenix.http.annotation.QueryParam;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.executor.FormDataHttpExecutor;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.HttpExecutorFactory;
import com.lormenix.http.executor.JsonHttpExecutor;
import com.lormenix.http.executor.Request;
import com.lormenix.http.executor.UrlEncodedHttpExecutor;
import com.lormenix.http.executor.XmlHttpExecutor;
import com.lormenix.http.util.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestSideTest {
    private final LoopbackServer server = new LoopbackServer();

    RequestSideTest() throws Exception {
    }

    /**
     * Type-level headers go on every request of Api; X-Both is also declared on the headers
     * method, where the method's value is expected to win.
     */
    @Rest("http://example.invalid/api")
    @Header(name = "X-Type", value = "type")
    @Header(name = "X-Both", value = "type")
    interface Api {
        /**
         * id fills the {id} placeholder; q, the map entries and extra, which has no placeholder,
         * are expected in the query string.
         */
        @Get("/users/{id}")
        void get(@Param("id") int id, @QueryParam(name = "q") String q, @QueryMap Map<String, Object> map,
                 @Param("extra") String extra);

        @Post("/users")
        void post(@Body User user);

        /**
         * bodyType switches this method's body to XML.
         */
        @Put(value = "/users", bodyType = BodyType.APPLICATION_XML)
        void put(@Body User user);

        @Post(value = "/form", bodyType = BodyType.X_WWW_FORM_URLENCODED)
        void form(@Param("a") String a, @Param("b") List<String> b);

        @Post(value = "/upload", bodyType = BodyType.FORM_DATA)
        void upload(@Param("file") File file, @Param("note") String note);

        @Patch("/users/1")
        void patch(@Body User user);

        @Delete("/users/1")
        void delete();

        @Get("/headers")
        @Header(name = "X-Both", value = "method")
        void headers(@ParamHeader(name = "X-Arg") String arg);

        @Get("/expensive")
        void expensive(@Expensive User user);

        /**
         * No parameter supplies {missing}, so the call is expected to fail with a message naming
         * it.
         */
        @Get("/{missing}")
        void missing();

        @Get("/map")
        void notMap(@QueryMap String map);

        @Post("/bodies")
        void twoBodies(@Body User a, @Body User b);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void getFillsThePathAndPutsTheOtherValuesInTheQuery() throws Exception {
        Map<String, Object> queryMap = new HashMap<>();
        // A list value becomes a repeated parameter, tag=a&tag=b.
        queryMap.put("tag", Arrays.asList("a", "b"));
        // The space in x y must be encoded in the URL; query() decodes it back.
        server.proxy(Api.class).get(7, "x y", queryMap, "more");
        Received request = server.take();
        assertEquals("GET", request.method);
        assertEquals("/api/users/7", request.uri.getPath());
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("q", Collections.singletonList("x y"));
        expected.put("tag", Arrays.asList("a", "b"));
        expected.put("extra", Collections.singletonList("more"));
        // HashMap equality ignores order, so the test does not depend on the order of parameters.
        assertEquals(expected, request.query());
    }

    @Test
    void eachBodyTypeIsEncodedAsItsContentType() throws Exception {
        Api api = server.proxy(Api.class);
        api.post(new User(1, "ann"));
        Received json = server.take();
        assertEquals("POST", json.method);
        // A JSON body with no charset configured is sent as UTF-8 and the header says so.
        assertEquals("application/json; charset=UTF-8", json.headers.getFirst("Content-Type"));
        assertEquals("{\"id\":1,\"name\":\"ann\"}", json.body);

        api.put(new User(2, "bo"));
        Received xml = server.take();
        assertTrue(xml.headers.getFirst("Content-Type").startsWith("application/xml"));
        assertEquals("<User><id>2</id><name>bo</name></User>", xml.body);

        api.form("1", Arrays.asList("x", "y"));
        Received form = server.take();
        assertTrue(form.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The list b is sent as two b fields and a as one, both in the body.
        assertEquals(Arrays.asList("x", "y"), LoopbackServer.form(form.body).get("b"));
        assertEquals(Collections.singletonList("1"), LoopbackServer.form(form.body).get("a"));
        // The form fields go in the body, not the query, so the URI is the bare path.
        assertEquals("/api/form", form.uri.toString());

        File file = File.createTempFile("upload", ".txt");
        // deleteOnExit removes the temp file when the JVM ends.
        file.deleteOnExit();
        Files.write(file.toPath(), "file content".getBytes("UTF-8"));
        api.upload(file, "a note");
        Received multipart = server.take();
        assertTrue(multipart.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        // The file part is expected to carry its field name and the file's own name as filename.
        assertTrue(multipart.body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(multipart.body.contains("file content"));
        assertTrue(multipart.body.contains("name=\"note\""));
        assertTrue(multipart.body.contains("a note"));

        api.patch(new User(3, "cy"));
        Received patch = server.take();
        assertEquals("PATCH", patch.method);
        assertEquals("{\"id\":3,\"name\":\"cy\"}", patch.body);
        api.delete();
        assertEquals("DELETE", server.take().method);
    }

    @Test
    void headersComeFromTheTypeTheMethodAndTheArguments() throws Exception {
        server.proxy(Api.class).headers("from arg");
        Received request = server.take();
        assertEquals("type", request.headers.getFirst("X-Type"));
        assertEquals("method", request.headers.getFirst("X-Both"));
        assertEquals("from arg", request.headers.getFirst("X-Arg"));
        String userAgent = request.headers.getFirst("User-Agent");
        // The expected User-Agent joins the library's build version and the running Java version;
        // the null check guards against a version that failed to load.
        assertEquals("Http-client-proxy/" + Version.getVersion() + " Java/" + System.getProperty("java.version"), userAgent);
        assertFalse(userAgent.contains("null"));
    }

    @Test
    void expensiveObjectSendsEachFieldAsAParameter() throws Exception {
        // @Expensive spreads the object's fields into separate query parameters: id=4 and
        // name=dee.
        server.proxy(Api.class).expensive(new User(4, "dee"));
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("id", Collections.singletonList("4"));
        expected.put("name", Collections.singletonList("dee"));
        assertEquals(expected, server.take().query());
    }

    @Test
    void factoryGivesEachBodyTypeItsExecutorAndRebuildsAClosedClient() throws Exception {
        HttpExecutorFactory factory = new HttpExecutorFactory();
        // Each body type is expected to get its matching executor class.
        assertInstanceOf(FormDataHttpExecutor.class, factory.getHttpExecutor(BodyType.FORM_DATA));
        assertInstanceOf(JsonHttpExecutor.class, factory.getHttpExecutor(BodyType.APPLICATION_JSON));
        assertInstanceOf(XmlHttpExecutor.class, factory.getHttpExecutor(BodyType.APPLICATION_XML));
        CloseableHttpClient closed = factory.getDefaultHttpClient();
        // close is static and closes the shared default client; the next getHttpExecutor is
        // expected to build a new one, so the later getDefaultHttpClient returns a different
        // client.
        HttpExecutorFactory.close();
        HttpExecutor executor = factory.getHttpExecutor(BodyType.X_WWW_FORM_URLENCODED);
        assertInstanceOf(UrlEncodedHttpExecutor.class, executor);
        assertNotSame(closed, factory.getDefaultHttpClient());
        // The suffix URL here is absolute and the executor is called without any proxy, showing
        // the rebuilt client can still send.
        Request request = Request.Builder.newGetBuilder().setSuffixUrl(server.url() + "/after-close").build();
        // try-with-resources closes the response once its status is checked.
        try (HttpResponse response = executor.execute(request, BodyType.X_WWW_FORM_URLENCODED, ResponseType.TEXT)) {
            assertEquals(200, response.getStatusCode());
        }
        assertEquals("/after-close", server.take().uri.getPath());
    }

    @Test
    void mistakesInTheDeclarationAreRejected() {
        Api api = server.proxy(Api.class);
        IllegalStateException missing = assertThrows(IllegalStateException.class, api::missing);
        assertTrue(missing.getMessage().contains("'missing'"));
        assertThrows(IllegalArgumentException.class, () -> api.notMap("a=1"));
        assertThrows(IllegalArgumentException.class, () -> api.twoBodies(new User(), new User()));
        // None of the rejected calls sent a request.
        assertTrue(server.received.isEmpty());
    }
}
