package com.lormenix.http.executor;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.util.IOUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 为目前支持的请求类型提供执行器
 */
public class HttpExecutorFactory {
    private static volatile CloseableHttpClient httpClient;
    private static ExecutorService threadPool = ForkJoinPool.commonPool();

    public HttpExecutor getHttpExecutor(BodyType bodyType) {
        // Creates one shared default client on first use and reuses it until close() clears the
        // field, after which the next call creates a fresh one. The field is read once, so a
        // concurrent close() can't hand a null client on.
        CloseableHttpClient client = httpClient;
        if (null == client) {
            synchronized (HttpExecutorFactory.class) {
                client = httpClient;
                if (null == client) {
                    httpClient = client = HttpClients.createDefault();
                }
            }
        }
        return getHttpExecutor(bodyType, client);
    }

    public HttpExecutor getHttpExecutor(BodyType bodyType, CloseableHttpClient httpClient) {
        HttpExecutor executor;
        // A null bodyType fails with NullPointerException on the switch, and any type without a
        // case here throws HttpClientException.
        switch (bodyType) {
            case FORM_DATA:
                executor = new FormDataHttpExecutor();
                break;

            case APPLICATION_JSON:
                executor = new JsonHttpExecutor();
                break;

            case APPLICATION_XML:
                executor = new XmlHttpExecutor();
                break;

            case X_WWW_FORM_URLENCODED:
                executor = new UrlEncodedHttpExecutor();
                break;

            default:
                throw new HttpClientException("暂不支持的请求类型:" + bodyType);
        }
        // A null client is rejected here rather than when the executor sends.
        executor.setHttpClient(Objects.requireNonNull(httpClient));
        return executor;
    }

    public static ExecutorService getDefaultThreadPool() {
        return Optional
                .ofNullable(HttpExecutorFactory.threadPool)
                .orElseThrow(() -> new IllegalStateException("线程池不存在"));
    }

    /**
     * 设置新的线程池，并把旧的线程池返回。
     *
     * @param threadPool 新的线程池
     * @return 旧的线程池
     */
    public static ExecutorService setDefaultThreadPool(ExecutorService threadPool) {
        // Null is accepted here, but getDefaultThreadPool then throws IllegalStateException until
        // a pool is set again.
        ExecutorService oldThreadPool = HttpExecutorFactory.threadPool;
        HttpExecutorFactory.threadPool = threadPool;
        return oldThreadPool;
    }

    @Deprecated
    public CloseableHttpClient getHttpClient() {
        return Optional.ofNullable(HttpExecutorFactory.httpClient)
            .orElseThrow(() -> new IllegalStateException("httpClient已经被关闭！"));
    }

    @Deprecated
    public void setHttpClient(CloseableHttpClient httpClient) {
        Objects.requireNonNull(httpClient);
        // The old shared client is closed before it is replaced, so executors that already hold it
        // keep a closed client. The static field is guarded by the class lock, as in getHttpExecutor.
        synchronized (HttpExecutorFactory.class) {
            HttpExecutorFactory.close();
            HttpExecutorFactory.httpClient = httpClient;
        }
    }

    public static synchronized void close() {
        // The finally block clears the field even if closing throws, so the next
        // getHttpExecutor(BodyType) builds a new client.
        try {
            IOUtil.closeQuietly(HttpExecutorFactory.httpClient);
        } finally {
            HttpExecutorFactory.httpClient = null;
        }
    }

    public void setDefaultHttpClient(CloseableHttpClient httpClient) {
        Objects.requireNonNull(httpClient);
        synchronized (HttpExecutorFactory.class) {
            HttpExecutorFactory.close();
            HttpExecutorFactory.httpClient = httpClient;
        }
    }

    public CloseableHttpClient getDefaultHttpClient() {
        return Objects.requireNonNull(httpClient, "没有默认的http client");
    }
}
