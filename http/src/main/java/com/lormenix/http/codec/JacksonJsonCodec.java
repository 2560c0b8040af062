/*
 * Binds the Jackson codec to JsonCodec, so CodecFactory can find it under that interface.
 */
package com.lormenix.http.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json编解码, 基于Jackson
 */
class JacksonJsonCodec extends JacksonCodec implements JsonCodec {
    JacksonJsonCodec(ObjectMapper mapper) {
        super(mapper);
    }
}
