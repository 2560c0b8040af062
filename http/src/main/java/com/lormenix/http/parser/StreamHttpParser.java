/*
 * Returns the reply's body stream as the result without reading it, whatever the result type; with
 * ApacheHttpResponse, a reply without an entity gives an empty stream.
 */
package com.lormenix.http.parser;

import com.lormenix.http.contract.HttpResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * 流式响应: 返回响应流, 响应保持打开, 由读取方关闭流
 */
public class StreamHttpParser implements HttpParser {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T parse(HttpResponse response, Charset charset, Type type) throws IOException {
        return (T) response.getContent();
    }
}
