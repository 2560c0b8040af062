/*
 * Maps each response type to a parser, creating a new parser object on each call. The JSON and XML
 * parsers share the codecs held by CodecFactory.
 */
package com.lormenix.http.parser;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.codec.CodecFactory;
import com.lormenix.http.codec.JsonCodec;
import com.lormenix.http.codec.XmlCodec;

/**
 * 为目前支持的响应类型提供解析器
 */
public class HttpParserFactory {

    public HttpParser getHttpParser(ResponseType responseType) {
        // A null responseType fails with NullPointerException on the switch.
        switch (responseType) {
            case TEXT:
                return new TextHttpParser();

            case APPLICATION_JSON:
                return new CodecHttpParser(CodecFactory.findCodec(JsonCodec.class));

            case APPLICATION_XML:
                return new CodecHttpParser(CodecFactory.findCodec(XmlCodec.class));

            case STREAM:
                // Not an AbstractHttpParser, so its result type is neither unwrapped from a Future
                // nor checked for void.
                return new StreamHttpParser();

            case HEADER:
                return new HeaderHttpParser();

            // Reached only by an enum constant that has no case above.
            default:
                throw new HttpClientException("暂不支持的响应类型:" + responseType);
        }
    }
}
