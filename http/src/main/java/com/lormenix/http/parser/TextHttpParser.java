package com.lormenix.http.parser;

import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.util.TypeUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * 文本响应: String, 或转为基本类型
 */
class TextHttpParser extends AbstractHttpParser {
    @Override
    protected Object doParse(HttpResponse response, Charset charset, Type actualType) throws IOException {
        String text = response.getContent(charset);
        // A trailing line break is common in text replies and no part of a number or boolean.
        return TypeUtil.isPrimitiveType(actualType) ? TypeUtil.resolvePrimitiveTypeValue(text.trim(), actualType) : text;
    }
}
