package com.lormenix.http.proxy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 代理对象的客户端配置, 每个由{@link RequestInvoker#create}创建的代理都实现此接口
 */
public interface HttpClientConfig {
    Charset UTF_8 = StandardCharsets.UTF_8;

    void addInterceptor(Interceptor interceptor);

    /**
     * Removes every occurrence of this very instance.
     *
     * @throws NoSuchElementException if it was not added
     */
    void removeInterceptors(Interceptor interceptor) throws NoSuchElementException;

    /**
     * Removes the interceptors of exactly this class.
     *
     * @throws NoSuchElementException if none was added
     */
    void removeInterceptors(Class<? extends Interceptor> interceptorClass) throws NoSuchElementException;

    /**
     * 请求体和无字符集声明的响应所用的字符集, 默认UTF-8
     */
    void setCharset(Charset charset);

    void setUserAgent(String userAgent);

    /**
     * 每个请求都带的头信息
     */
    void addHeader(String name, String value);

    /**
     * 每个请求都带的参数
     */
    void addParameter(String name, Object value);

    /**
     * Replaces the scheme, host, port and path of the {@code @Rest} URL.
     */
    void setHost(String host);

    void setProxy(String host, int port, String scheme);

    /**
     * 超时毫秒数, -1表示不设置
     */
    void setTimeout(int socketTimeout, int connectTimeout);

    void setHttpClient(CloseableHttpClient httpClient);

    /**
     * 异步请求和回调所用的线程池
     */
    void setThreadPool(ExecutorService threadPool);

    void setBasicAuth(String username, String password);
}
