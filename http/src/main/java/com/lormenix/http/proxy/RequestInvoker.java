/*
 * Turns calls on an annotated Java interface into HTTP requests. It does this by acting as the JDK
 * dynamic proxy handler that create installs. invoke sorts each call into one of four kinds:
 * Object methods, configuration setters that run directly on this invoker, default interface
 * methods, and HTTP calls. HTTP calls are described either by method annotations or by the generic
 * HttpOperations exchange. Both kinds build a Request from the shared prefix URL, headers and
 * parameters, and hand it to an HttpInvokerSupplier. The supplier runs interceptors, executes the
 * request and parses the response, either inline, on the thread pool, or into a callback. doInit
 * must run before any request so that the prefix URL and the basic-auth interceptor exist.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.HttpClientException;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.Delete;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.Head;
import com.lormenix.http.annotation.HttpMethod;
import com.lormenix.http.annotation.Patch;
import com.lormenix.http.annotation.Post;
import com.lormenix.http.annotation.Put;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.collection.MultiMap;
import com.lormenix.http.collection.MultiValueMap;
import com.lormenix.http.contract.Callback;
import com.lormenix.http.contract.HttpOperations;
import com.lormenix.http.contract.HttpResponse;
import com.lormenix.http.executor.HttpExecutor;
import com.lormenix.http.executor.HttpExecutorFactory;
import com.lormenix.http.executor.Request;
import com.lormenix.http.parser.HttpParser;
import com.lormenix.http.parser.HttpParserFactory;
import com.lormenix.http.parser.StreamHttpParser;
import com.lormenix.http.util.IOUtil;
import com.lormenix.http.util.TypeUtil;
import com.lormenix.http.util.Version;

import io.mikael.urlbuilder.UrlBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.CloseableHttpClient;

public class RequestInvoker implements InvocationHandler, HttpClientConfig, HttpOperations {
    /**
     * Shared sentinel with -1 for both timeouts, used until setTimeout stores real values.
     */
    private static final Timeout NOT_SET_TIMEOUT = new Timeout();

    private final Class<?> proxyInterface;
    private final HttpExecutorFactory executorFactory = new HttpExecutorFactory();
    private final HttpParserFactory parserFactory = new HttpParserFactory();
    /**
     * Copy-on-write, so a request iterating the interceptors works on a snapshot while setters add
     * or remove entries concurrently.
     */
    private final CopyOnWriteArrayList<Interceptor> interceptors = new CopyOnWriteArrayList<>();
    private final Map<String, String> headers = new HashMap<>();
    private final MultiMap<String> parameters = new MultiValueMap<>();
    /**
     * Caches, for each HttpOperations interface method, the private overload of this class that
     * takes the Method as an extra first parameter, so the reflective lookup runs once per method.
     */
    private final Map<Method, Method> httpOperationsDelegateMethod = new ConcurrentHashMap<>();
    /**
     * Class-level annotation of the proxied interface; null when the interface has none, which
     * initPrefixUrl checks before reading its value.
     */
    private final Rest rest;

    /**
     * Volatile so the unlocked null check in doInit sees a URL published under the lock by
     * initPrefixUrl or setHost.
     */
    private volatile URL prefixUrl;
    private Charset charset = UTF_8;    //默认字符集为UTF-8
    private HttpHost proxy;
    private Timeout timeout = NOT_SET_TIMEOUT;
    private volatile UsernamePasswordCredentials basicAuthCredentials;
    /**
     * False means the current credentials have not yet been turned into an interceptor; doInit
     * sets it true once it inserts one, and setBasicAuth resets it.
     */
    private AtomicBoolean basicAuthInterceptorHasSet = new AtomicBoolean(false);
    private CloseableHttpClient customHttpClient;
    private ExecutorService threadPool;

    private RequestInvoker(Class<?> proxyInterface) {
        this.proxyInterface = proxyInterface;
        this.rest = proxyInterface.getAnnotation(Rest.class);
        // Every proxy starts with a default User-Agent header, which a later setUserAgent or
        // addHeader call can overwrite because headers is keyed by name.
        setUserAgent("Http-client-proxy/" + Version.getVersion() + " Java/" + SystemUtils.JAVA_VERSION);
    }

    public static <T> T create(Class<T> proxyInterface) {
        return create(proxyInterface, Thread.currentThread().getContextClassLoader());
    }

    /**
     * The proxy implements the user interface plus both configuration interfaces, so callers can
     * cast it to HttpClientConfig or HttpOperations.
     */
    public static <T> T create(Class<T> proxyInterface, ClassLoader classLoader) {
        Objects.requireNonNull(proxyInterface, "proxyInterface cannot be null");
        if (!proxyInterface.isInterface()) {
            throw new IllegalArgumentException(proxyInterface.getName() + " not an interface");
        }
        // Falls back first to the thread's context loader, then to this class's own loader if that
        // is also null.
        classLoader = classLoader == null ? Thread.currentThread().getContextClassLoader() : classLoader;
        classLoader = classLoader == null ? RequestInvoker.class.getClassLoader() : classLoader;
        return (T) Proxy.newProxyInstance(classLoader, new Class[] {
                proxyInterface,
                HttpClientConfig.class,
                HttpOperations.class
        }, new RequestInvoker(proxyInterface));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // toString and hashCode match only when there are no arguments, and equals only with
        // exactly one, so user methods of the same name with other arities fall through to HTTP
        // handling.
        if (method.getName().equals("toString") && args == null) {
            return proxyInterface.getSimpleName() + " is proxy by " + getClass().getSimpleName() + "!";
        } else if (method.getName().equals("hashCode") && args == null) {
            return Objects.hashCode(this);
        } else if (method.getName().equals("equals") && args != null && args.length == 1) {
            // Compares against the invoker itself, not the proxy, using the invoker's
            // identity-based equals.
            return Objects.equals(this, args[0]);
        } else if (method.getDeclaringClass() == HttpClientConfig.class) {
            // Configuration calls run directly and skip doInit, so setHost or setBasicAuth can
            // change state before the first request triggers initialization.
            return invokeOnThis(method, args);
        } else if (method.isDefault()) {
            // Builds a Lookup for the declaring interface through its private constructor, so
            // unreflectSpecial can run the interface's own default body on the proxy instead of
            // routing the call back into invoke.
            Constructor<MethodHandles.Lookup> constructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            constructor.setAccessible(true);
            return constructor
                    .newInstance(method.getDeclaringClass())
                    .in(method.getDeclaringClass())
                    .unreflectSpecial(method, method.getDeclaringClass())
                    .bindTo(proxy)
                    .invokeWithArguments(args);
        }
        // Runs before both the exchange and the annotated paths, so the prefix URL and auth
        // interceptor are ready for either.
        doInit();
        if (method.getDeclaringClass() == HttpOperations.class) {
            // The public exchange only throws; the call is rerouted to the private overload whose
            // first parameter is the interface Method, with the caller's arguments shifted one
            // place right.
            return invokeOnThis(findHttpOperationsDelegateMethod(method), createNewArgs(method, args));
        }
        RequestMethodHolder requestMethodHolder = createHolder(method);
        // Parameter values are resolved with the annotation's body type, which decides how
        // arguments become form or query parameters.
        MultiMap<String> parameterMap = Resolver.resolveParameters(method, args, requestMethodHolder.getBodyType());
        // Headers are added global first, then the method's annotation headers, then those taken
        // from arguments; parameters are added global first, then per call.
        Request request = Request.Builder.newBuilder(requestMethodHolder.getMethod())
                .setPrefixUrl(prefixUrl)
                .setSuffixUrl(requestMethodHolder.getSuffixUrl())
                .addHeaders(headers)
                .addHeaders(Resolver.resolveHeaders(method))
                .addHeaders(Resolver.resolveParamHeaders(method, args))
                .addParameters(parameters)
                .addParameters(parameterMap)
                .setBody(Resolver.resolveBody(method, args))
                .addQueryParameterNames(Resolver.resolveQueryParameterNames(method, args))
                .setCallbackHandler(Resolver.findCallbackHandler(method, args))
                .build();
        // Without a callback, the call is synchronous unless the declared return type is
        // asynchronous, in which case the same supplier runs on the thread pool and its future is
        // returned.
        if (request.getCallbackHandler() == null) {
            Supplier<Object> supplier = new HttpInvokerSupplier(method, request, requestMethodHolder);
            if (TypeUtil.isAsyncType(method.getReturnType())) {
                return CompletableFuture.supplyAsync(supplier, getThreadPool());
            }
            return supplier.get();
        } else {
            // With a callback argument, the request always runs on the pool, the callback receives
            // the result or the exception on the pool, and invoke itself returns null.
            @SuppressWarnings("unchecked")
            Callback<Object> callback = (Callback<Object>) request.getCallbackHandler().getCallback();
            // The entity type to parse into comes from the callback handler, not from the method's
            // return type, since the method returns nothing useful here.
            Supplier<Object> supplier = new HttpInvokerSupplier(method, request, requestMethodHolder.getBodyType(),
                    requestMethodHolder.getResponseType(), request.getCallbackHandler().getResponseType());
            CompletableFuture.supplyAsync(supplier, getThreadPool())
                    .whenCompleteAsync(callback::call, getThreadPool());
            return null;
        }
    }

    /**
     * Calls a method of this invoker, so that the caller sees what it throws, not the reflective
     * wrapper.
     */
    private Object invokeOnThis(Method target, Object[] args) throws Throwable {
        // Unwrapping InvocationTargetException rethrows the target's own exception, for example
        // the NoSuchElementException from removeInterceptors.
        try {
            return target.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Prepends the interface Method to the arguments; for example exchange with 8 arguments
     * becomes a 9-element array with the Method at index 0.
     */
    private Object[] createNewArgs(Method method, Object[] args) {
        Object[] newArgs = new Object[method.getParameterTypes().length + 1];
        // A zero-argument method arrives with args null; skipping the copy avoids reading it,
        // leaving a one-element array that holds just the Method.
        if (newArgs.length > 1) {
            System.arraycopy(args, 0, newArgs, 1, args.length);
        }
        newArgs[0] = method;
        return newArgs;
    }

    /**
     * Resolves the private overload with the same name and the parameter types shifted right after
     * Method.class, e.g. exchange(String, HttpMethod, ...) maps to exchange(Method, String,
     * HttpMethod, ...).
     */
    private Method findHttpOperationsDelegateMethod(Method method) {
        return this.httpOperationsDelegateMethod.computeIfAbsent(method, m -> {
            Class<?>[] parameterTypes = method.getParameterTypes();
            Class<?>[] newParameterTypes = new Class[parameterTypes.length + 1];
            if (parameterTypes.length > 0) {
                System.arraycopy(parameterTypes, 0, newParameterTypes, 1, parameterTypes.length);
            }
            newParameterTypes[0] = Method.class;
            Method delegateMethod;
            try {
                delegateMethod = RequestInvoker.class.getDeclaredMethod(method.getName(), newParameterTypes);
            } catch (NoSuchMethodException e) {
                // Any HttpOperations method without a matching private overload fails here on
                // every call, since computeIfAbsent stores nothing when the function throws.
                throw new IllegalStateException("Cannot find matched delegate method " + method.getName());
            }
            delegateMethod.setAccessible(true);
            return delegateMethod;
        });
    }

    /**
     * Builds a fresh executor for each request from the current charset, proxy and timeout, so
     * setter changes apply to the next request, not to ones already running.
     */
    private HttpExecutor createHttpExecutor(BodyType bodyType) {
        HttpExecutor executor;
        if (customHttpClient == null) {
            executor = executorFactory.getHttpExecutor(bodyType);
        } else {
            // A client set through setHttpClient replaces the factory's default client for every
            // body type.
            executor = executorFactory.getHttpExecutor(bodyType, customHttpClient);
        }
        executor.setCharset(charset);
        executor.setProxy(proxy);
        // Passes connect timeout first, then socket timeout; setTimeout takes them in the opposite
        // order.
        executor.setTimeout(timeout.connectTimeout, timeout.socketTimeout);
        return executor;
    }

    /**
     * The first annotation found wins, in the order Get, Post, Put, Patch, Delete, Head. HEAD,
     * which declares no responseType, always uses ResponseType.HEADER.
     */
    private RequestMethodHolder createHolder(final Method method) {
        if (method.isAnnotationPresent(Get.class)) {
            Get get = method.getAnnotation(Get.class);
            return new RequestMethodHolder(HttpMethod.GET.name(),
                    get.value(),
                    get.bodyType(),
                    get.responseType());
        } else if (method.isAnnotationPresent(Post.class)) {
            Post post = method.getAnnotation(Post.class);
            return new RequestMethodHolder(HttpMethod.POST.name(),
                    post.value(),
                    post.bodyType(),
                    post.responseType());
        } else if (method.isAnnotationPresent(Put.class)) {
            Put put = method.getAnnotation(Put.class);
            return new RequestMethodHolder(HttpMethod.PUT.name(),
                    put.value(),
                    put.bodyType(),
                    put.responseType());
        } else if (method.isAnnotationPresent(Patch.class)) {
            Patch patch = method.getAnnotation(Patch.class);
            return new RequestMethodHolder(HttpMethod.PATCH.name(),
                    patch.value(),
                    patch.bodyType(),
                    patch.responseType());
        } else if (method.isAnnotationPresent(Delete.class)) {
            Delete delete = method.getAnnotation(Delete.class);
            return new RequestMethodHolder(HttpMethod.DELETE.name(),
                    delete.value(),
                    delete.bodyType(),
                    delete.responseType());
        } else if (method.isAnnotationPresent(Head.class)) {
            Head head = method.getAnnotation(Head.class);
            return new RequestMethodHolder(HttpMethod.HEAD.name(),
                    head.value(),
                    head.bodyType(),
                    ResponseType.HEADER);
        }
        // Reached for any proxied method carrying none of the six annotations, and the message
        // lists their class names.
        throw new IllegalStateException("method does not specify a matching annotation " + Arrays.toString(new String[]{
                Get.class.getName(),
                Post.class.getName(),
                Put.class.getName(),
                Patch.class.getName(),
                Delete.class.getName(),
                Head.class.getName()
        }));
    }

    /**
     * Chooses the prefix URL from an explicit host, the Rest annotation value, or both; when both
     * are blank it leaves prefixUrl null and returns.
     */
    private void initPrefixUrl(@Nullable String host) {
        if (StringUtils.isBlank(host) && (rest == null || StringUtils.isBlank(rest.value()))) {
            return;
        }
        if (StringUtils.isBlank(host)) {
            // No explicit host: the annotation value alone becomes the prefix.
            prefixUrl = decodeURL(UrlBuilder.fromString(rest.value()).toUrl());
        } else if (rest != null && !rest.value().isEmpty()) {
            // Both present: starts from the annotation URL, then takes scheme, host, port, user
            // info, path and query from the host argument.
            UrlBuilder rawHost = UrlBuilder.fromString(rest.value());
            URL replaceHost = decodeURL(UrlBuilder.fromString(host).toUrl());
            prefixUrl = decodeURL(rawHost
                    .withScheme(replaceHost.getProtocol())
                    .withHost(replaceHost.getHost())
                    .withPort(replaceHost.getPort() == -1 ? null : replaceHost.getPort())
                    .withUserInfo(replaceHost.getUserInfo())
                    .withPath(replaceHost.getPath())
                    .withQuery(replaceHost.getQuery())
                    .toUrl());
        } else {
            // Only a host and no annotation value: the host string alone becomes the prefix.
            prefixUrl = decodeURL(UrlBuilder.fromString(host).toUrl());
        }
    }

    /**
     * Percent-decodes the whole URL text as UTF-8 and parses it again, so a URL containing %2F,
     * for example, comes back with a literal slash.
     */
    private URL decodeURL(URL url) {
        try {
            return new URL(URLDecoder.decode(url.toString(), StandardCharsets.UTF_8.name()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url:" + url.toString(), e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("invalid charset", e);
        }
    }

    @Override
    public synchronized void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    @Override
    public synchronized void removeInterceptors(Interceptor interceptor) throws NoSuchElementException {
        // Removal is by identity, so an equal but distinct interceptor instance does not match.
        if (!interceptors.removeIf(other -> other == interceptor)) {
            throw new NoSuchElementException("No matching interceptors, interceptor instance is " + interceptor);
        }
    }

    @Override
    public synchronized void removeInterceptors(Class<? extends Interceptor> interceptorClass) throws NoSuchElementException {
        // Matches the exact runtime class only; instances of subclasses of interceptorClass are
        // kept.
        if (!interceptors.removeIf(interceptor -> interceptor.getClass() == interceptorClass)) {
            throw new NoSuchElementException("No matching interceptors, interceptor type is " + interceptorClass.getName());
        }
    }

    @Override
    public void setCharset(Charset charset) {
        // Also read by doInit when it builds the basic-auth interceptor, so the charset set at
        // that moment is the one the interceptor keeps.
        this.charset = charset;
    }

    @Override
    public synchronized void setUserAgent(String userAgent) {
        addHeader("User-Agent", userAgent);
    }

    @Override
    public synchronized void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public synchronized void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Rebuilds the prefix URL right away; a blank host is rejected because initPrefixUrl would
     * otherwise fall back to the annotation silently.
     */
    @Override
    public void setHost(String host) {
        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("host can't be empty value");
        }
        // Clearing and rebuilding under the lock means doInit's locked recheck never acts on the
        // brief null; it waits and then sees the new URL.
        synchronized (this) {
            prefixUrl = null;
            initPrefixUrl(host);
        }
    }

    @Override
    public synchronized void setProxy(String host, int port, String scheme) {
        this.proxy = new HttpHost(host, port, scheme);
    }

    @Override
    public synchronized void setTimeout(int socketTimeout, int connectTimeout) {
        // Arguments are socket first, then connect, matching the Timeout constructor.
        this.timeout = new Timeout(socketTimeout, connectTimeout);
    }

    @Override
    public synchronized void setHttpClient(CloseableHttpClient httpClient) {
        this.customHttpClient = Objects.requireNonNull(httpClient);
    }

    /**
     * Uses the pool from setThreadPool if one was set, otherwise the factory's default pool, for
     * both async returns and callbacks.
     */
    private ExecutorService getThreadPool() {
        return Optional.ofNullable(threadPool).orElseGet(HttpExecutorFactory::getDefaultThreadPool);
    }

    @Override
    public synchronized void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Only stores the credentials; the interceptor itself is built lazily by the next doInit.
     */
    @Override
    public synchronized void setBasicAuth(String username, String password) {
        // The class-based removal runs only when an interceptor was inserted, since
        // removeInterceptors throws if nothing matches.
        if (basicAuthInterceptorHasSet.get()) {
            removeInterceptors(BasicAuthInterceptor.class);
        }
        this.basicAuthCredentials = new UsernamePasswordCredentials(username, password);
        // Resetting the flag makes the next request's doInit insert an interceptor holding the new
        // credentials.
        basicAuthInterceptorHasSet.set(false);
    }

    /**
     * Double-checked initialization: the unlocked checks keep the common path lock-free, and the
     * locked rechecks stop two threads from both initializing.
     */
    private void doInit() {
        if (prefixUrl == null) {
            synchronized (this) {
                if (prefixUrl == null) {
                    // With neither host nor annotation, prefixUrl stays null and this block
                    // repeats on every request.
                    initPrefixUrl(null);
                }
            }
        }
        if (basicAuthCredentials != null && !basicAuthInterceptorHasSet.get()) {
            synchronized (this) {
                if (!basicAuthInterceptorHasSet.get()) {
                    // Inserted at index 0, so basic auth runs before any user interceptor in
                    // beforeRequest and beforeParse.
                    interceptors.add(0, new BasicAuthInterceptor(basicAuthCredentials.getUserName(),
                            basicAuthCredentials.getPassword(),
                            charset));
                    basicAuthInterceptorHasSet.set(true);
                }
            }
        }
    }

    @Override
    public <T> T exchange(@Nonnull String url,
                          @Nonnull HttpMethod method,
                          @Nonnull BodyType bodyType,
                          @Nonnull ResponseType responseType,
                          @Nonnull Type responseEntityType,
                          @Nullable Map<String, String> httpHeaders,
                          @Nullable Map<String, Object> uriVariables,
                          @Nullable Object requestBody) {
        // Never runs through the proxy, because invoke routes HttpOperations calls to the private
        // overload below.
        throw new UnsupportedOperationException("Delegate to private exchange method");
    }

    /**
     * Gets the interface Method as its first argument, which the supplier passes to interceptors
     * in place of an annotated method.
     */
    private <T> T exchange(@Nonnull Method invokeMethod,
                          @Nonnull String url,
                          @Nonnull HttpMethod method,
                          @Nonnull BodyType bodyType,
                          @Nonnull ResponseType responseType,
                          @Nonnull Type responseEntityType,
                          @Nullable Map<String, String> httpHeaders,
                          @Nullable Map<String, Object> uriVariables,
                          @Nullable Object requestBody) {
        doInit();
        // URI variables act both as request parameters and, through their key set, as query
        // parameter names.
        MultiMap<String> uriVariableMultiMap = Resolver.resolveParameters(uriVariables);
        Request request = Request.Builder.newBuilder(method.name())
                .setPrefixUrl(prefixUrl)
                .setSuffixUrl(url)
                .addHeaders(headers)
                .addHeaders(Optional.ofNullable(httpHeaders).orElseGet(Collections::emptyMap))
                .addParameters(parameters)
                .addParameters(uriVariableMultiMap)
                .setBody(requestBody)
                .addQueryParameterNames(uriVariableMultiMap.keySet())
                .build();
        Supplier<Object> supplier = new HttpInvokerSupplier(invokeMethod, request, bodyType, responseType, responseEntityType);
        // Sync or async is chosen by the requested entity type rather than by the declared return
        // type, which is generic here.
        if (!TypeUtil.isAsyncType(responseEntityType)) {
            @SuppressWarnings("unchecked")
            T result = (T) supplier.get();
            return result;
        }
        @SuppressWarnings("unchecked")
        T result = (T) CompletableFuture.supplyAsync(supplier, getThreadPool());
        return result;
    }

    static class Timeout {
        private final int socketTimeout;
        private final int connectTimeout;

        public Timeout() {
            this(-1, -1);
        }

        public Timeout(int socketTimeout, int connectTimeout) {
            this.socketTimeout = socketTimeout;
            this.connectTimeout = connectTimeout;
        }

        public int getSocketTimeout() {
            return socketTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        @Override
        public String toString() {
            return "RequestInvoker.Timeout(socketTimeout=" + this.getSocketTimeout() + ", connectTimeout=" + this.getConnectTimeout() + ")";
        }
    }

    private static class RequestMethodHolder {
        private final String method;
        private final String suffixUrl;
        private final BodyType bodyType;
        private final ResponseType responseType;

        public RequestMethodHolder(String method, String suffixUrl, BodyType bodyType, ResponseType responseType) {
            this.method = method;
            this.suffixUrl = suffixUrl;
            this.bodyType = bodyType;
            this.responseType = responseType;
        }

        public String getMethod() {
            return method;
        }

        public String getSuffixUrl() {
            return suffixUrl;
        }

        public BodyType getBodyType() {
            return bodyType;
        }

        public ResponseType getResponseType() {
            return responseType;
        }
    }

    /**
     * Inner class so it reads the invoker's current interceptors, charset and parser factory at
     * the moment get runs, which may be on a pool thread.
     */
    private class HttpInvokerSupplier implements Supplier<Object> {
        private final Method method;
        private final Request request;
        private final BodyType bodyType;
        private final ResponseType responseType;
        private final Type responseEntityType;

        /**
         * Uses the generic return type, so type arguments such as List<User> reach the parser.
         */
        HttpInvokerSupplier(Method method, Request request, RequestMethodHolder requestMethodHolder) {
            this(method, request,
                    requestMethodHolder.getBodyType(),
                    requestMethodHolder.getResponseType(),
                    method.getGenericReturnType());
        }

        HttpInvokerSupplier(Method method, Request request,
                            BodyType bodyType, ResponseType responseType,
                            Type responseEntityType) {
            this.method = method;
            this.request = request;
            this.bodyType = bodyType;
            this.responseType = responseType;
            this.responseEntityType = responseEntityType;
        }

        @Override
        public Object get() {
            HttpResponse httpResponse;

            // A new executor per attempt means changes to proxy, timeout or client take effect
            // without affecting concurrent requests.
            HttpExecutor executor = createHttpExecutor(bodyType);
            try {
                // Interceptors run in list order; the first non-null result from beforeRequest
                // becomes the call's result, and no request is sent.
                for (Interceptor interceptor : interceptors) {
                    Object result = interceptor.beforeRequest(method, request, bodyType, responseType, executor);
                    if (result != null) {
                        return result;
                    }
                }
            } catch (Exception e) {
                //已经是框架定义好的异常了，就不转换
                if (e instanceof HttpClientException) {
                    // Framework exceptions pass through unchanged; anything else is wrapped with
                    // the pre-interceptor message.
                    throw e;
                }
                throw new HttpClientException("error executing pre interceptor", e);
            }

            try {
                // Only IOException is wrapped here; other runtime exceptions from the executor
                // reach the caller unchanged.
                httpResponse = executor.execute(request, bodyType, responseType);
            } catch (IOException e) {
                throw new HttpClientException("unexpected error on request url " + request.getUrl(), e);
            }

            // The parser is chosen by response type, and HEAD always arrives here as
            // ResponseType.HEADER.
            HttpParser httpParser = parserFactory.getHttpParser(responseType);
            try {
                for (Interceptor interceptor : interceptors) {
                    Object result = interceptor.beforeParse(method, request,
                            bodyType, responseType,
                            httpResponse, httpParser);
                    // A non-null beforeParse result short-circuits parsing, so the response is
                    // closed here because nothing else will read it.
                    if (result != null) {
                        IOUtil.closeQuietly(httpResponse);
                        return result;
                    }
                }
            } catch (Exception e) {
                // Each failure path closes the response before rethrowing, so a failed interceptor
                // or parser does not leave the connection open.
                IOUtil.closeQuietly(httpResponse);
                if (e instanceof HttpClientException) {
                    throw (HttpClientException) e;
                }
                throw new HttpClientException("error executing post interceptor", e);
            }

            Object result;
            try {
                result = httpParser.parse(httpResponse, charset, responseEntityType);
            } catch (Exception e) {
                IOUtil.closeQuietly(httpResponse);
                if (e instanceof HttpClientException) {
                    throw (HttpClientException) e;
                }
                throw new HttpClientException("error parsing http response", e);
            }
            // A stream parser's result still reads from the response, so it is left open and the
            // caller reading the stream takes over closing it.
            if (!(httpParser instanceof StreamHttpParser)) {
                //http解析结果不是流的情况时，关闭流
                IOUtil.closeQuietly(httpResponse);
            }
            return result;
        }
    }

}
