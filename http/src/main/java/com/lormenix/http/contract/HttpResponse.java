/*
 * Abstracts an HTTP response that callers close after use, exposing its status, headers, length
 * and body as a stream, as text or as a copy to an output stream.
 */
package com.lormenix.http.contract;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Http响应报文抽象
 */
public interface HttpResponse extends Closeable {

    /**
     * 响应状态码
     */
    int getStatusCode();

    /**
     * 响应状态码描述
     */
    String getReasonPhrase();

    /**
     * 响应结果是否分块
     */
    boolean isChunked();

    /**
     * 响应内容长度
     */
    long getContentLength();

    /**
     * 响应结果流
     */
    InputStream getContent() throws IOException, UnsupportedEncodingException;

    /**
     * 响应结果text
     */
    String getContent(String charsetName) throws IOException, UnsupportedEncodingException;

    /**
     * 响应结果text
     *
     * @see #getContent
     */
    String getContent(Charset charset) throws IOException;

    /**
     * 响应内容
     */
    void setContent(InputStream content, String contentType, Charset charset);

    /**
     * Replaces the body with text; the content type and charset are passed with it.
     */
    void setContent(String content, String contentType, Charset charset);

    /**
     * The byte-array form of setContent, taking the same content type and charset arguments.
     */
    void setContent(byte[] content, String contentType, Charset charset);

    String getHeaderValue(String name);

    /**
     * Returns one Header for the name, while getHeaders returns an array.
     */
    Header getFirstHeader(String name);

    Header[] getHeaders(String name);

    Header[] getAllHeaders();

    String getContentType();

    Locale getLocale();

    /**
     * 响应结果输出到流
     */
    void transferTo(OutputStream out) throws IOException;
}
