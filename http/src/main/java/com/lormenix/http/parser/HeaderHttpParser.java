/*
 * Ignores the body and the result type, and returns every header of the reply as a new wrapper
 * array.
 */
package com.lormenix.http.parser;

import com.lormenix.http.contract.HttpResponse;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * 头信息响应: 响应的全部头信息, contract.Header[]
 */
class HeaderHttpParser extends AbstractHttpParser {
    @Override
    protected Object doParse(HttpResponse response, Charset charset, Type actualType) {
        return response.getAllHeaders();
    }
}
