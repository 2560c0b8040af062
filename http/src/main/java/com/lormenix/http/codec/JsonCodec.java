package com.lormenix.http.codec;

/**
 * json编解码
 */
public interface JsonCodec extends Codec {
}
