package com.lormenix.http.collection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * 可存数组的map, 按插入顺序保存
 */
public class MultiValueMap<K> extends LinkedHashMap<K, Object> implements MultiMap<K> {
    private static final long serialVersionUID = -4279520315734512164L;

    public MultiValueMap() {
        super();
    }

    public MultiValueMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * The number of values under the key: the elements of a collection or an array, else 1, and
     * 0 for a missing key.
     */
    @Override
    public int size(K key) {
        if (!containsKey(key)) return 0;
        Object value = get(key);
        if (value instanceof Collection) return ((Collection<?>) value).size();
        if (value != null && value.getClass().isArray()) return Array.getLength(value);
        return 1;
    }
}
