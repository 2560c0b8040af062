package com.lormenix.http.executor;

/**
 * 请求上下文: 请求过程中传递的属性
 */
public interface RequestContext {
    <T> RequestContext setAttribute(String name, T value);

    <T> T getAttribute(String name);

    /**
     * @return the attribute, or defValue when the name is not set
     */
    <T> T getAttribute(String name, T defValue);

    <T> T removeAttribute(String name);

    void clearAllAttribute();
}
