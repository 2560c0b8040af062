package com.lormenix.http.ratelimiter;

import com.lormenix.http.LoopbackServer;
import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.proxy.HttpClientConfig;
import com.lormenix.http.ratelimiter.adapter.RequestLimitedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RateLimiterInterceptorTest {
    private final LoopbackServer server = new LoopbackServer().reply("text/plain", "ok");

    RateLimiterInterceptorTest() throws Exception {
    }

    @Rest("http://example.invalid/api")
    interface Api {
        @RateLimiter(name = "a", limitForPeriod = 2, limitRefreshPeriod = 1000, timeoutForWaitLimit = 0)
        @Get(value = "/a", responseType = ResponseType.TEXT)
        String limited();

        @RateLimiter(name = "shared", limitForPeriod = 2, limitRefreshPeriod = 60000, timeoutForWaitLimit = 0)
        @Get(value = "/one", responseType = ResponseType.TEXT)
        String one();

        @RateLimiter(name = "shared", limitForPeriod = 2, limitRefreshPeriod = 60000, timeoutForWaitLimit = 0)
        @Get(value = "/two", responseType = ResponseType.TEXT)
        String two();

        @Get(value = "/free", responseType = ResponseType.TEXT)
        String free();

        @RateLimiter(name = "wait", limitForPeriod = 1, limitRefreshPeriod = 300, timeoutForWaitLimit = 3000)
        @Get(value = "/wait", responseType = ResponseType.TEXT)
        String waiting();
    }

    @Rest("http://example.invalid/api")
    @RateLimiter(name = "whole", limitForPeriod = 1, limitRefreshPeriod = 60000, timeoutForWaitLimit = 0)
    interface WholeApi {
        @Get(value = "/whole", responseType = ResponseType.TEXT)
        String call();
    }

    private <T> T limitedProxy(Class<T> api) {
        T proxy = server.proxy(api);
        ((HttpClientConfig) proxy).addInterceptor(new RateLimiterInterceptor());
        return proxy;
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void callsPastTheLimitAreRefusedUntilTheNextPeriod() throws Exception {
        Api api = limitedProxy(Api.class);
        api.limited();
        api.limited();
        assertThrows(RequestLimitedException.class, api::limited);
        assertEquals(2, server.received.size());
        Thread.sleep(1200);
        assertEquals("ok", api.limited());
        assertEquals(3, server.received.size());
    }

    @Test
    void aNameIsOneCountAndAnInterfaceLimitCoversItsMethods() {
        Api api = limitedProxy(Api.class);
        api.one();
        api.two();
        assertThrows(RequestLimitedException.class, api::one);
        for (int i = 0; i < 5; i++) {
            api.free();
        }
        WholeApi whole = limitedProxy(WholeApi.class);
        whole.call();
        assertThrows(RequestLimitedException.class, whole::call);
        assertEquals(2 + 5 + 1, server.received.size());
    }

    @Test
    void aCallWaitsForTheNextPeriodWithinItsTimeout() {
        Api api = limitedProxy(Api.class);
        api.waiting();
        assertEquals("ok", api.waiting());
        assertEquals(2, server.received.size());
    }
}
