package com.lormenix.http.integration.spring.apis;

import com.lormenix.http.annotation.Get;
import com.lormenix.http.annotation.ResponseType;
import com.lormenix.http.annotation.Rest;
import com.lormenix.http.integration.spring.RestBeanRegisterTest;
import com.lormenix.http.integration.spring.SpringRestIntegration;

/** The interfaces that the Spring tests scan for. */
public final class Apis {
    private Apis() {
    }

    @SpringRestIntegration
    @Rest("${api.url}")
    public interface UserApi {
        @Get(value = "/user", responseType = ResponseType.TEXT)
        String call();
    }

    @SpringRestIntegration(name = "named", userAgentString = "own", interceptorsRef = "a",
            interceptorClasses = RestBeanRegisterTest.B.class)
    @Rest("${api.url}")
    public interface NamedApi {
        @Get(value = "/named", responseType = ResponseType.TEXT)
        String call();
    }

    @SpringRestIntegration
    @Rest("${api.url}")
    public interface ExcludedApi {
    }
}
