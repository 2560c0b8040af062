package com.lormenix.http.executor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public enum ParameterUtil {

	;

	/**
	 * 将参数转换为NameValuePair, 集合和数组的每个元素各一个
	 * @param name 参数名
	 * @param value 参数值, null的值保持null
	 * @return List<NameValuePair>
	 */
	public static List<NameValuePair> createNameValuePairs(final String name, final Object value) {
		final List<NameValuePair> pairs = new ArrayList<>();
		for (final Object element : toValues(value)) {
			pairs.add(new BasicNameValuePair(name, Objects.toString(element, null)));
		}
		return pairs;
	}

	/** The elements of a collection or an array, else the value alone. */
	static List<Object> toValues(final Object value) {
		if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
		if (value == null || !value.getClass().isArray()) return Collections.singletonList(value);
		final List<Object> values = new ArrayList<>();
		for (int i = 0; i < Array.getLength(value); i++) values.add(Array.get(value, i));
		return values;
	}
}
