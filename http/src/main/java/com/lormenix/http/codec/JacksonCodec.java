/*
 * Implements the Codec operations on one Jackson mapper. Encoding writes an object as text, and
 * decoding reads text into a Java type or converts an object to a map. Jackson's checked
 * processing errors are rethrown as UncheckedIOException.
 */
package com.lormenix.http.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Codec on a Jackson mapper; the mapper's data format (JSON or XML) is the codec's.
 */
abstract class JacksonCodec implements Codec {
    private final ObjectMapper mapper;

    JacksonCodec(ObjectMapper mapper) {
        // A reply may carry more fields than the target type declares.
        this.mapper = mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public <T> String encode(T obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<String, Object> decode(T obj) {
        // Converts through Jackson's tree model without producing text, so a User with name "ann"
        // and age 30 becomes {name=ann, age=30}.
        return mapper.convertValue(obj, Map.class);
    }

    @Override
    public <T> T decode(String from, Type to) {
        try {
            // constructType keeps generic arguments, so a List<User> target yields User elements
            // rather than maps.
            return mapper.readValue(from, mapper.constructType(to));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T> T decode(String from, Class<T> to) {
        return decode(from, (Type) to);
    }
}
