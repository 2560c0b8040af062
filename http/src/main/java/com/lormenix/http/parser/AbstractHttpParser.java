/*
 * Shared step for the codec, text and header parsers. TypeUtil.findActualType resolves the result
 * type first. A void actual type yields null without reading the reply, and any other type goes to
 * doParse.
 */
package com.lormenix.http.parser;

import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.util.TypeUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * Unwraps Future&lt;X&gt; to X, and gives null for void results.
 */
abstract class AbstractHttpParser implements HttpParser {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T parse(HttpResponse response, Charset charset, Type type) throws IOException {
        Type actualType = TypeUtil.findActualType(type);
        if (TypeUtil.isVoidType(actualType)) {
            return null;
        }
        return (T) doParse(response, charset, actualType);
    }

    protected abstract Object doParse(HttpResponse response, Charset charset, Type actualType) throws IOException;
}
