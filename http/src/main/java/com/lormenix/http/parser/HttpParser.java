package com.lormenix.http.parser;

import com.lormenix.http.contract.HttpResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * Turns a reply into the result of a call.
 */
public interface HttpParser {
    /**
     * @param response the reply
     * @param charset  read text in this charset when the reply declares none
     * @param type     the call's result type; a Future's type argument is what is parsed
     */
    <T> T parse(HttpResponse response, Charset charset, Type type) throws IOException;
}
