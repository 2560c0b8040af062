/*
 * Adapts an Apache HttpClient response to the library's HttpResponse. Status, headers and body are
 * read from the wrapped response, and each header is wrapped in an ApacheHeader. A missing entity
 * reads as an empty stream, empty text, zero length and no content type. The setContent methods
 * install a new entity, so later reads see the new body. close drains the body and then releases
 * the wrapped response.
 */
package com.lormenix.http.executor;

import com.lormenix.http.contract.Header;
import com.lormenix.http.contract.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * HttpResponse over an Apache HttpClient response. A reply without an entity reads as empty.
 */
class ApacheHttpResponse implements HttpResponse {
    /**
     * The one underlying response: every getter reads it and close releases it.
     */
    private final CloseableHttpResponse response;

    ApacheHttpResponse(CloseableHttpResponse response) {
        this.response = response;
    }

    @Override
    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public String getReasonPhrase() {
        return response.getStatusLine().getReasonPhrase();
    }

    @Override
    public boolean isChunked() {
        // A reply without an entity counts as not chunked.
        return response.getEntity() != null && response.getEntity().isChunked();
    }

    @Override
    public long getContentLength() {
        // Apache reports a negative length when the entity's size is unknown, for example on a
        // chunked reply.
        return response.getEntity() == null ? 0 : response.getEntity().getContentLength();
    }

    @Override
    public InputStream getContent() throws IOException {
        // A new empty stream is made on each call when there is no entity.
        return response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
    }

    @Override
    public String getContent(String charsetName) throws IOException {
        // Charset.forName throws for an unknown or malformed name before anything is read.
        return getContent(Charset.forName(charsetName));
    }

    /**
     * Reads the text in the charset that the reply declares, else in the given one.
     */
    @Override
    public String getContent(Charset charset) throws IOException {
        // EntityUtils.toString reads the entity to its end, so on a streamed reply the text can be
        // read only once.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), charset);
    }

    @Override
    public void setContent(InputStream content, String contentType, Charset charset) {
        // InputStreamEntity is created without a length, so the new body's length is unknown.
        replaceEntity(new InputStreamEntity(content), contentType, charset);
    }

    /**
     * The text is encoded in the given charset, or in UTF-8 when it is null.
     */
    @Override
    public void setContent(String content, String contentType, Charset charset) {
        // With a null charset, "é" is encoded as two UTF-8 bytes, and the Content-Type then gets
        // no charset parameter.
        setContent(content.getBytes(charset == null ? StandardCharsets.UTF_8 : charset), contentType, charset);
    }

    @Override
    public void setContent(byte[] content, String contentType, Charset charset) {
        replaceEntity(new ByteArrayEntity(content), contentType, charset);
    }

    private void replaceEntity(AbstractHttpEntity entity, String contentType, Charset charset) {
        if (contentType != null) {
            // "application/json" with UTF-8 becomes "application/json; charset=UTF-8".
            // ContentType.create throws IllegalArgumentException on a type holding reserved
            // characters such as ';'.
            entity.setContentType(ContentType.create(contentType, charset).toString());
        }
        response.setEntity(entity);
    }

    /**
     * Repeated values are joined with ", "; null when the header is absent.
     */
    @Override
    public String getHeaderValue(String name) {
        org.apache.http.Header[] headers = response.getHeaders(name);
        // Headers "a" and "b" under one name give "a, b".
        return headers.length == 0 ? null
                : Arrays.stream(headers).map(org.apache.http.Header::getValue).collect(Collectors.joining(", "));
    }

    @Override
    public Header getFirstHeader(String name) {
        org.apache.http.Header header = response.getFirstHeader(name);
        return header == null ? null : new ApacheHeader(header);
    }

    @Override
    public Header[] getHeaders(String name) {
        return wrap(response.getHeaders(name));
    }

    @Override
    public Header[] getAllHeaders() {
        return wrap(response.getAllHeaders());
    }

    private static Header[] wrap(org.apache.http.Header[] headers) {
        // Builds a new wrapper array on each call; an empty input gives an empty array.
        return Arrays.stream(headers).map(ApacheHeader::new).toArray(Header[]::new);
    }

    @Override
    public String getContentType() {
        HttpEntity entity = response.getEntity();
        return entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue();
    }

    @Override
    public Locale getLocale() {
        return response.getLocale();
    }

    @Override
    public void transferTo(OutputStream out) throws IOException {
        // With no entity, nothing is written to out.
        if (response.getEntity() != null) {
            response.getEntity().writeTo(out);
        }
    }

    /**
     * Reads what is left of the reply first, so that the connection can be reused.
     */
    @Override
    public void close() throws IOException {
        try {
            // EntityUtils.consume returns at once for a null entity.
            EntityUtils.consume(response.getEntity());
        } finally {
            // In finally, so the response is closed even when draining the body throws.
            response.close();
        }
    }

    /**
     * Delegates name, value and text form to the Apache header, so the Apache object does not
     * leave this class.
     */
    private static class ApacheHeader implements Header {
        private final org.apache.http.Header header;

        ApacheHeader(org.apache.http.Header header) {
            this.header = header;
        }

        @Override
        public String getName() {
            return header.getName();
        }

        @Override
        public String getValue() {
            return header.getValue();
        }

        @Override
        public String toString() {
            return header.toString();
        }
    }
}
