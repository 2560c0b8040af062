/*
 * Encodes the request body with the shared XML codec as an application/xml entity in the
 * executor's charset. Form encoding is left to the base class, so parameters go in the query
 * string.
 */
package com.lormenix.http.executor;

import com.lormenix.http.codec.CodecFactory;
import com.lormenix.http.codec.XmlCodec;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * application/xml请求: body以xml编码, 其余参数放在查询串
 */
public class XmlHttpExecutor extends AbstractHttpExecutor {
    @Override
    protected HttpEntity createEntity(Object body) {
        return new StringEntity(CodecFactory.findCodec(XmlCodec.class).encode(body),
                ContentType.APPLICATION_XML.withCharset(getCharset()));
    }
}
