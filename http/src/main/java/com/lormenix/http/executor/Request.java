/*
 * Holds one outgoing HTTP call: method, URL, parameters, headers, body, callback handler and
 * per-request attributes. A Request is created only through the nested Builder, whose constructor
 * fills the parameter, header and query-name collections that the mutators later require to be
 * non-null. build() joins the prefix and suffix URLs and fills {name} placeholders from the
 * parameters. It then moves the query-named parameters into the URL's query string and removes
 * every parameter it consumed, so parameterMap keeps only values not placed in the URL. Attribute
 * calls are forwarded to a SimpleRequestContext owned by each instance.
 */
package com.lormenix.http.executor;

import com.lormenix.http.annotation.Header;
import com.lormenix.http.annotation.HttpMethod;
import com.lormenix.http.collection.MultiMap;
import com.lormenix.http.contract.CallbackHandler;

import io.mikael.urlbuilder.UrlBuilder;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;

@ToString
@Getter
public class Request implements RequestContext {
    /**
     * The reluctant group takes the shortest brace content, so "{a}/{b}" yields the two names a
     * and b rather than one name "a}/{b".
     */
    private static final Pattern PATH_VARIABLE_PATTERN = Pattern.compile("\\{(.*?)}");

    private String url;
    private String method;
    /**
     * Parameter names build() puts in the URL query string instead of leaving them in
     * parameterMap.
     */
    private Set<String> queryParameterNames;
    /**
     * A value is either a single object or a Collection once the same name has been added more
     * than once.
     */
    private Map<String, Object> parameterMap;
    private Object body;
    private Map<String, String> headerMap;
    private CallbackHandler callbackHandler;
    /**
     * The context is kept internal; callers reach it only through the attribute methods below.
     */
    @Getter(AccessLevel.NONE)
    private RequestContext requestContext = new SimpleRequestContext();

    /**
     * Only Builder instantiates this class, which guarantees the maps and set are non-null.
     */
    private Request() {

    }

    /**
     * Swaps the stored URL as is, with no placeholder filling or query-string rebuilding.
     */
    public Request replaceUrl(String newUrl) {
        this.url = newUrl;
        return this;
    }

    public Request addHeader(String name, String value) {
        Objects.requireNonNull(this.headerMap).put(name, value);
        return this;
    }

    public Request removeHeader(String name) {
        Objects.requireNonNull(this.headerMap).remove(name);
        return this;
    }

    public boolean containsHeader(String name) {
        return Optional
            .ofNullable(this.headerMap)
            .map(m -> m.containsKey(name))
            .orElse(false);
    }

    /**
     * Repeated names merge into one collection: adding id=1 and then id=[2,3] stores a LinkedList
     * [1,2,3].
     */
    public Request addParameter(String name, Object value) {
        Map<String, Object> map = Objects.requireNonNull(this.parameterMap);

        if (!map.containsKey(name)) {
            map.put(name, value);
        } else {
            Object existingValue = map.get(name);
            // A value that was already a Collection is extended in place, so the caller's
            // collection object is mutated.
            if (existingValue instanceof Collection<?>) {
                if (value instanceof Collection) {
                    ((Collection<Object>) existingValue).addAll((Collection) value);
                } else {
                    ((Collection<Object>) existingValue).add(value);
                }
            } else {
                // A single earlier value is promoted to a fresh list holding it plus the new
                // value(s).
                List<Object> values = new LinkedList<>();
                values.add(existingValue);

                if (value instanceof Collection<?>) {
                    values.addAll((Collection) value);
                } else {
                    values.add(value);
                }

                map.put(name, values);
            }
        }

        return this;
    }

    public Request removeParameter(String name) {
        Objects.requireNonNull(parameterMap).remove(name);
        return this;
    }

    /**
     * The cast is unchecked; a wrong target type fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBody() {
        return (T) body;
    }

    // Attribute handling is delegated to the wrapped request context
    @Override
    public <T> RequestContext setAttribute(String name, T value) {
        return requestContext.setAttribute(name, value);
    }

    @Override
    public <T> T getAttribute(String name) {
        return requestContext.getAttribute(name);
    }

    @Override
    public <T> T getAttribute(String name, T defValue) {
        return requestContext.getAttribute(name, defValue);
    }

    @Override
    public <T> T removeAttribute(String name) {
        return requestContext.removeAttribute(name);
    }

    @Override
    public void clearAllAttribute() {
        requestContext.clearAllAttribute();
    }

    public static class Builder {
        private final Request request;
        private URL prefixUrl;
        private String suffixUrl;

        private Builder() {
            request = new Request();
            request.parameterMap = new HashMap<>();
            request.headerMap = new HashMap<>();
            request.queryParameterNames = new HashSet<>();
        }

        /**
         * The method string is not checked here; build() rejects a blank one.
         */
        public static Builder newBuilder(String method) {
            Builder builder = new Builder();
            builder.request.method = method;
            return builder;
        }

        public static Builder newGetBuilder() {
            return newBuilder(HttpMethod.GET.name());
        }

        public static Builder newPostBuilder() {
            return newBuilder(HttpMethod.POST.name());
        }

        public static Builder newPutBuilder() {
            return newBuilder(HttpMethod.PUT.name());
        }

        public static Builder newPatchBuilder() {
            return newBuilder(HttpMethod.PATCH.name());
        }

        public static Builder newDeleteBuilder() {
            return newBuilder(HttpMethod.DELETE.name());
        }

        public static Builder newHeadBuilder() {
            return newBuilder(HttpMethod.HEAD.name());
        }

        public Builder setPrefixUrl(URL prefixUrl) {
            this.prefixUrl = prefixUrl;
            return this;
        }

        public Builder setSuffixUrl(String suffixUrl) {
            this.suffixUrl = suffixUrl;
            return this;
        }

        public Builder addParameter(String name, Object value) {
            request.addParameter(name, value);
            return this;
        }

        /**
         * Each entry goes through Request.addParameter, so duplicate names merge the same way.
         */
        public Builder addParameters(MultiMap<String> multiMap) {
            multiMap.forEach(request::addParameter);
            return this;
        }

        public <T> Builder setBody(T body) {
            request.body = body;
            return this;
        }

        /**
         * Names are only recorded here; the matching values must be added as parameters, or
         * build() sends them empty.
         */
        public Builder addQueryParameterNames(Set<String> queryParameterNames) {
            this.request.queryParameterNames.addAll(queryParameterNames);
            return this;
        }

        public Builder addQueryParameterNames(String... queryParameterNames) {
            this.request.queryParameterNames.addAll(Arrays.asList(queryParameterNames));
            return this;
        }

        public Builder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder addHeaders(Map<String, String> headerMap) {
            headerMap.forEach(request::addHeader);
            return this;
        }

        public Builder addHeaders(Header[] headers) {
            for (Header header : headers) {
                request.addHeader(header.name(), header.value());
            }
            return this;
        }

        public Builder setCallbackHandler(CallbackHandler callbackHandler) {
            request.callbackHandler = callbackHandler;
            return this;
        }

        /**
         * Builds the URL in three steps: join, path-variable substitution, then query string; it
         * returns the same Request instance each time it is called.
         */
        public Request build() {
            if (StringUtils.isBlank(request.method)) {
                throw new IllegalArgumentException("must set the http request method");
            }

            String targetUrl = Optional.ofNullable(prefixUrl).map(URL::toString).orElse("");
            if (StringUtils.isNotBlank(suffixUrl)) {
                if (StringUtils.isNotBlank(targetUrl) && targetUrl.endsWith("/")) {
                    targetUrl = targetUrl.substring(0, targetUrl.length() - 1);
                }

                if (StringUtils.isBlank(targetUrl)) {
                    targetUrl = suffixUrl;
                } else if (suffixUrl.startsWith("/")) {
                    targetUrl = targetUrl + suffixUrl;
                } else {
                    targetUrl = targetUrl + "/" + suffixUrl;
                }
            }

            // Fails when both parts are blank, since no target URL can be formed.
            if (StringUtils.isBlank(targetUrl)) {
                throw new IllegalStateException(
                    String.format("Invalid prefix url %s or suffix url %s", prefixUrl, suffixUrl));
            }

            // The matcher scans the string as it was before substitution; replace() swaps every
            // occurrence, so "/u/{id}/x/{id}" with id=7 becomes "/u/7/x/7" on the first match.
            Matcher matcher = PATH_VARIABLE_PATTERN.matcher(targetUrl);
            Set<String> pathVariableNames = new HashSet<>();
            while (matcher.find()) {
                String pathVariableName = matcher.group(1);
                // A null parameter value counts as missing and raises IllegalStateException naming
                // the placeholder.
                String value = Optional.ofNullable(request.parameterMap.get(pathVariableName))
                        .map(Object::toString)
                        .orElseThrow(() -> new IllegalStateException(
                                "cannot find a value matching '" + pathVariableName + "'"));
                targetUrl = targetUrl.replace("{" + pathVariableName + "}", value);
                pathVariableNames.add(pathVariableName);
            }
            // Names are removed only after the loop so a placeholder that appears twice still
            // finds its value. Removal keeps them from being sent again as parameters, also as
            // query parameters.
            pathVariableNames.forEach(k -> {
                request.parameterMap.remove(k);
                request.queryParameterNames.remove(k);
            });

            // The query string is added only after path variables are filled, so placeholders
            // never end up as query values.
            if (!request.getQueryParameterNames().isEmpty()) {
                UrlBuilder urlBuilder = UrlBuilder.fromString(targetUrl, StandardCharsets.UTF_8);
                for (String queryParameterName : request.getQueryParameterNames()) {
                    // A listed name with no parameter is sent with an empty value.
                    Object value = request.getParameterMap().getOrDefault(queryParameterName, "");
                    for (NameValuePair nameValuePair : ParameterUtil.createNameValuePairs(queryParameterName, value)) {
                        // trimToEmpty strips surrounding whitespace from each value and turns a
                        // null value into an empty string.
                        urlBuilder = urlBuilder.addParameter(nameValuePair.getName(), StringUtils.trimToEmpty(nameValuePair.getValue()));
                    }
                    // Removing the name keeps the value from also being sent in the body.
                    request.getParameterMap().remove(queryParameterName);
                }
                targetUrl = urlBuilder.toUrl().toString();
            }
            request.url = targetUrl;
            return request;
        }
    }

}
