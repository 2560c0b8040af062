/*
 * Defines what an executor must offer: sending a built Request with a chosen body encoding and
 * response type, yielding an HttpResponse, plus setters for the charset, Apache client, proxy and
 * connect/read timeouts.
 */
package com.lormenix.http.executor;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.contract.HttpResponse;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;

public interface HttpExecutor {

    /**
     * Name of the header that carries the request body type.
     */
    String CONTENT_TYPE = "Content-Type";

    /**
     * Callers must handle both library and I/O failures here.
     */
    HttpResponse execute(Request request, BodyType bodyType, ResponseType responseType) throws HttpClientException, IOException;

    void setCharset(Charset charset);

    Charset getCharset();

    void setHttpClient(CloseableHttpClient httpClient);

    void setProxy(HttpHost host);

    void setTimeout(int connectTimeout, int readTimeout);
}
