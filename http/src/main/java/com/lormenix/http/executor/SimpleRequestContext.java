/*
 * Keeps a request's named attributes in a plain HashMap with no synchronization; setAttribute
 * returns the context so calls can be chained.
 */
package com.lormenix.http.executor;

import java.util.HashMap;
import java.util.Map;

/**
 * RequestContext on a plain map; a request is handled by one thread at a time.
 */
public class SimpleRequestContext implements RequestContext {
    private final Map<String, Object> attributes = new HashMap<>();

    @Override
    public <T> RequestContext setAttribute(String name, T value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        // The unchecked cast means a type mismatch shows up as ClassCastException at the caller's
        // assignment.
        return (T) attributes.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name, T defValue) {
        // getOrDefault returns a stored null as is, so defValue applies only when the name is
        // absent.
        return (T) attributes.getOrDefault(name, defValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeAttribute(String name) {
        return (T) attributes.remove(name);
    }

    @Override
    public void clearAllAttribute() {
        attributes.clear();
    }
}
