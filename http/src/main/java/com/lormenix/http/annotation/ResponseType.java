package com.lormenix.http.annotation;

/**
 * http请求出参类型
 */
public enum ResponseType {
    /**
     * 文本响应出参
     */
    TEXT,

    /**
     * json响应出参
     */
    APPLICATION_JSON,

    /**
     * xml响应出参
     */
    APPLICATION_XML,

    /**
     * 流式响应出参
     */
    STREAM,

    /**
     * 头信息响应出参
     */
    HEADER;
}
