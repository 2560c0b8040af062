/*
 * Sends the parameters as an urlencoded form body in the executor's charset, with one field for
 * each element of a collection or array. A request body object is not sent.
 */
package com.lormenix.http.executor;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * x-www-form-urlencoded请求: 参数作为表单字段
 */
public class UrlEncodedHttpExecutor extends AbstractHttpExecutor {
    @Override
    protected HttpEntity createFormEntity(Map<String, Object> parameters) {
        return new UrlEncodedFormEntity(toNameValuePairs(parameters), getCharset());
    }
}
