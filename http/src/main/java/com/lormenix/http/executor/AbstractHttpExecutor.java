package com.lormenix.http.executor;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.HttpMethod;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.contract.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Sends a Request on Apache HttpClient. The method, URL, headers, proxy and timeouts are set
 * here; subclasses encode the body and the form fields of their body type.
 */
abstract class AbstractHttpExecutor implements HttpExecutor {
    private Charset charset = StandardCharsets.UTF_8;
    private CloseableHttpClient httpClient;
    private HttpHost proxy;
    private int connectTimeout = -1;
    private int readTimeout = -1;

    @Override
    public HttpResponse execute(Request request, BodyType bodyType, ResponseType responseType) throws HttpClientException, IOException {
        RequestBuilder builder = RequestBuilder.create(request.getMethod());
        request.getHeaderMap().forEach(builder::addHeader);
        Map<String, Object> parameters = request.getParameterMap();
        // GET and HEAD carry no body, so their remaining parameters always go in the query string.
        boolean bodyAllowed = !HttpMethod.GET.name().equals(request.getMethod())
                && !HttpMethod.HEAD.name().equals(request.getMethod());
        HttpEntity form = bodyAllowed && !parameters.isEmpty() ? createFormEntity(parameters) : null;
        List<NameValuePair> query = form == null ? toNameValuePairs(parameters) : new ArrayList<>();
        try {
            builder.setUri(query.isEmpty() ? new URI(request.getUrl())
                    : new URIBuilder(request.getUrl()).setCharset(charset).addParameters(query).build());
        } catch (URISyntaxException e) {
            throw new HttpClientException("invalid url " + request.getUrl(), e);
        }
        Object body = request.getBody();
        builder.setEntity(form != null || body == null ? form : createEntity(body));
        // -1 means not set: a client given through setHttpClient then keeps its own settings.
        if (proxy != null || connectTimeout >= 0 || readTimeout >= 0) {
            builder.setConfig(RequestConfig.custom()
                    .setProxy(proxy)
                    .setConnectTimeout(connectTimeout)
                    .setSocketTimeout(readTimeout)
                    .build());
        }
        return new ApacheHttpResponse(httpClient.execute(builder.build()));
    }

    /**
     * @return the encoded body, or null where this body type sends no body object
     */
    protected HttpEntity createEntity(Object body) {
        return null;
    }

    /**
     * @return the parameters as form fields, or null where this body type sends them in the query
     */
    protected HttpEntity createFormEntity(Map<String, Object> parameters) {
        return null;
    }

    static List<NameValuePair> toNameValuePairs(Map<String, Object> parameters) {
        List<NameValuePair> pairs = new ArrayList<>();
        parameters.forEach((name, value) -> pairs.addAll(ParameterUtil.createNameValuePairs(name, value)));
        return pairs;
    }

    @Override
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void setProxy(HttpHost host) {
        this.proxy = host;
    }

    @Override
    public void setTimeout(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
