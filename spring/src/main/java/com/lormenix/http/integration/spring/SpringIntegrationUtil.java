package com.lormenix.http.integration.spring;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StringValueResolver;

/**
 * Reads a setting that can be given in two forms, of which at most one may be set. ${...}
 * placeholders are resolved through the value resolver.
 */
enum SpringIntegrationUtil {

    ;

    /**
     * @return the one of value and valueString that is not blank, resolved; null when neither is
     * @throws IllegalArgumentException with the message when both are set
     */
    static String parseString(StringValueResolver valueResolver, String value, String valueString, String message) {
        if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(valueString)) {
            throw new IllegalArgumentException(message);
        }
        String set = StringUtils.isNotBlank(value) ? value : valueString;
        return StringUtils.isBlank(set) ? null : valueResolver.resolveStringValue(set);
    }

    /**
     * @param value {@link EnableRest#NOT_SET_INT} when not set
     * @return value, or valueString resolved and parsed, whichever is set; null when neither is
     * @throws IllegalArgumentException with the message when both are set
     */
    static Integer parseInt(StringValueResolver valueResolver, Integer value, String valueString, String message) {
        boolean valueSet = value != null && value != EnableRest.NOT_SET_INT;
        if (valueSet && StringUtils.isNotBlank(valueString)) {
            throw new IllegalArgumentException(message);
        }
        if (valueSet) {
            return value;
        }
        String resolved = parseString(valueResolver, null, valueString, message);
        return resolved == null ? null : Integer.valueOf(resolved.trim());
    }
}
