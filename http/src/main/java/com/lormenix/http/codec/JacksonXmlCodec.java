/*
 * Binds the Jackson codec to XmlCodec, and the XmlMapper constructor argument makes the format
 * XML.
 */
package com.lormenix.http.codec;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * xml编解码, 基于Jackson
 */
class JacksonXmlCodec extends JacksonCodec implements XmlCodec {
    JacksonXmlCodec(XmlMapper mapper) {
        super(mapper);
    }
}
