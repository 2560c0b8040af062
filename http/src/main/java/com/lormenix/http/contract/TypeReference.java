package com.lormenix.http.contract;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type, e.g. {@code new TypeReference<List<User>>() {}}.
 */
public abstract class TypeReference<T> {
    private final Type type;

    protected TypeReference() {
        // Only an anonymous (or named) subclass keeps T in its generic superclass.
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("TypeReference must be created with its type argument");
        }
        this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
