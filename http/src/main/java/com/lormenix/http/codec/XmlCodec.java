package com.lormenix.http.codec;

/**
 * xml编解码
 */
public interface XmlCodec extends Codec {
}
