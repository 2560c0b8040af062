package com.lormenix.http.integration.spring.apis.excluded;

import com.lormenix.http.annotation.Rest;
import com.lormenix.http.integration.spring.SpringRestIntegration;

@SpringRestIntegration
@Rest("${api.url}")
public interface OtherApi {
}
