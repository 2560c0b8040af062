/*
 * Reads the reply as text, in the given charset when the reply declares none, and decodes it with
 * the codec into the actual result type.
 */
package com.lormenix.http.parser;

import com.lormenix.http.codec.Codec;
import com.lormenix.http.contract.HttpResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * json或xml响应: 以对应的编解码器解析为结果类型
 */
class CodecHttpParser extends AbstractHttpParser {
    private final Codec codec;

    CodecHttpParser(Codec codec) {
        this.codec = codec;
    }

    @Override
    protected Object doParse(HttpResponse response, Charset charset, Type actualType) throws IOException {
        // With the Jackson codecs, malformed text surfaces here as UncheckedIOException.
        return codec.decode(response.getContent(charset), actualType);
    }
}
