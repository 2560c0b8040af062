/*
 * Encodes the request body with the shared JSON codec as an application/json entity in the
 * executor's charset. Form encoding is left to the base class, so parameters go in the query
 * string.
 */
package com.lormenix.http.executor;

import com.lormenix.http.codec.CodecFactory;
import com.lormenix.http.codec.JsonCodec;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * application/json请求: body以json编码, 其余参数放在查询串
 */
public class JsonHttpExecutor extends AbstractHttpExecutor {
    @Override
    protected HttpEntity createEntity(Object body) {
        return new StringEntity(CodecFactory.findCodec(JsonCodec.class).encode(body),
                ContentType.APPLICATION_JSON.withCharset(getCharset()));
    }
}
