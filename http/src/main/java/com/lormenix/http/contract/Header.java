package com.lormenix.http.contract;

/**
 * Represents an HTTP header field.
 */
public interface Header {
    /**
     * This is one name-value pair; a name may occur several times, hence the arrays in
     * HttpResponse.
     */
    String getName();

    String getValue();
}
