/*
 * Holds one shared codec for each supported format, built once in the static initializer on new
 * Jackson mappers, and returns them by codec interface.
 */
package com.lormenix.http.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 为目前支持的编解码类型提供编解码器
 */
public enum CodecFactory {

    /**
     * No constants: the enum serves only as a holder for static members.
     */
    ;

    /**
     * Keys are the interfaces, so a lookup by a concrete class such as JacksonJsonCodec finds
     * nothing.
     */
    private static final Map<Class<? extends Codec>, Codec> CODECS = new HashMap<>();

    static {
        CODECS.put(JsonCodec.class, new JacksonJsonCodec(new ObjectMapper()));
        CODECS.put(XmlCodec.class, new JacksonXmlCodec(new XmlMapper()));
    }

    /**
     * @param codecClass JsonCodec.class or XmlCodec.class
     * @return the shared codec of that kind
     */
    @SuppressWarnings("unchecked")
    public static <T extends Codec> T findCodec(Class<T> codecClass) {
        Codec codec = CODECS.get(codecClass);
        if (codec == null) {
            throw new IllegalArgumentException("暂不支持的编解码类型:" + codecClass.getName());
        }
        // The unchecked cast holds because each key maps to a codec that implements that key.
        return (T) codec;
    }
}
