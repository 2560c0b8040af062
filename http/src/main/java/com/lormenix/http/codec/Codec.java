/*
 * Converts objects to strings and to field maps, and converts strings back to typed objects.
 */
package com.lormenix.http.codec;

import java.lang.reflect.Type;
import java.util.Map;

public interface Codec {
    <T> String encode(T obj);

    <T> Map<String, Object> decode(T obj);

    <T> T decode(String from, Type to);

    <T> T decode(String from, Class<T> to);
}
