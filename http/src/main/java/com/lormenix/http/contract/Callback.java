package com.lormenix.http.contract;

/**
 * 异步请求回调
 */
@FunctionalInterface
public interface Callback<T> {
    /**
     * @param v 结果
     * @param t 异常
     */
    void call(T v, Throwable t);
}
