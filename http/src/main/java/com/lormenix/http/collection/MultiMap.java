/*
 * A map whose values may be arrays, with a size lookup for each key.
 */
package com.lormenix.http.collection;

import java.util.Map;

/**
 * 可存数组的map
 */
public interface MultiMap<K> extends Map<K, Object> {
    int size(K key);
}
