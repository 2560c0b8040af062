/*
 * Static helpers that turn a reflected proxy method and its runtime arguments into the parts of a
 * request: query or form parameters, fixed annotation headers, per-argument headers, query
 * parameter names, the body argument and a callback handler. Each method matches args[i] to
 * method.getParameters()[i] by index, so args is expected to be the argument array of that same
 * method. No state is kept between calls, so the helpers can be called in any order.
 */
package com.lormenix.http.proxy;

import com.lormenix.http.annotation.Body;
import com.lormenix.http.annotation.BodyType;
import com.lormenix.http.annotation.Expensive;
import com.lormenix.http.annotation.Header;
import com.lormenix.http.annotation.Param;
import com.lormenix.http.annotation.ParamHeader;
import com.lormenix.http.annotation.QueryMap;
import com.lormenix.http.annotation.QueryParam;
import com.lormenix.http.codec.Codec;
import com.lormenix.http.codec.CodecFactory;
import com.lormenix.http.codec.JsonCodec;
import com.lormenix.http.codec.XmlCodec;
import com.lormenix.http.collection.MultiMap;
import com.lormenix.http.collection.MultiValueMap;
import com.lormenix.http.contract.Callback;
import com.lormenix.http.contract.CallbackHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

class Resolver {
	
	/* 将Map<String, Object>转换为MultiMap<String> */
	static MultiMap<String> resolveParameters(final Map<String, Object> uriVariables) {
		// A null map yields an empty map rather than null, so callers can iterate the result
		// without a null check.
		if (uriVariables == null) return new MultiValueMap<>();
		final MultiMap<String> parameterMap = new MultiValueMap<>(uriVariables.size());
		parameterMap.putAll(uriVariables);
		return parameterMap;
	}
	
	/**
	 * 将方法的参数转换为MultiMap<String>
	 * @param method 方法
	 * @param args 运行时输入的实参值
	 * @param bodyType BodyType 消息体类型
	 * @return MultiMap<String> 返回转换后的结果
	 */
	static MultiMap<String> resolveParameters(final Method method, final Object[] args, final BodyType bodyType) {
		// Null or empty arguments give an empty map, even when the method declares parameters.
		if (args == null || args.length == 0) return new MultiValueMap<>();
		final Parameter[] parameters = method.getParameters();
		final MultiMap<String> parameterMap = new MultiValueMap<>(parameters.length);
		for (int i = 0 ; i < parameters.length ; i++) {
			// A @Header or @ParamHeader parameter is skipped only when it carries none of @Param,
			// @QueryParam and @QueryMap, so a parameter with both @ParamHeader and @Param goes
			// into the headers and into this map.
			final Parameter parameter = parameters[i];
			/* 如果是@Body注解的参数或Callback参数则忽略 */
			if (parameter.isAnnotationPresent(Body.class) || Callback.class.isAssignableFrom(parameter.getType()))
				continue;
			/* 如果有@Header注解则忽略 */
			if ( (parameter.isAnnotationPresent(Header.class) || parameter.isAnnotationPresent(ParamHeader.class))
					&& !parameter.isAnnotationPresent(Param.class)
					&& !parameter.isAnnotationPresent(QueryParam.class)
					&& !parameter.isAnnotationPresent(QueryMap.class))
				continue;
			/* @Expensive或@QueryMap注解的参数通过编解码器展开为字段 */
			if (parameter.isAnnotationPresent(Expensive.class)
					|| parameter.isAnnotationPresent(QueryMap.class) ) {
				// A null @QueryMap argument also fails here, because null is never an instance of
				// Map; @Expensive arguments get no type check.
				if (parameter.isAnnotationPresent(QueryMap.class) && !(args[i] instanceof Map))
					throw new IllegalArgumentException("@QueryMap must annotated on Map type parameter.");
				// JSON is the default; the XML codec is used only for APPLICATION_XML bodies, and
				// each name/value pair the codec decodes from the argument is put into the map.
				Codec codec = CodecFactory.findCodec(JsonCodec.class);
				if (bodyType == BodyType.APPLICATION_XML) codec = CodecFactory.findCodec(XmlCodec.class);
				codec.decode(args[i]).forEach(parameterMap::put);
			} else {
				// The @QueryParam name wins; otherwise the @Param value is used, and without
				// @Param the reflective parameter name, which is "arg0"-style unless the class was
				// compiled with -parameters.
				if (parameter.isAnnotationPresent(QueryParam.class)) {
					final QueryParam queryParam = parameter.getAnnotation(QueryParam.class);
					parameterMap.put(queryParam.name(), args[i]);
				} else {
					final Param param = parameter.getAnnotation(Param.class);
					final String parameterName = Optional.ofNullable(param).map(Param::value).orElse(parameter.getName());
					parameterMap.put(parameterName, args[i]);
				}
			}
		}
		return parameterMap;
	}

	/**
	 * 解析方法的@Header注解并处理转换成Map<String, String>
	 * @param method 方法
	 * @return Map<String, String>
	 */
	static Map<String, String> resolveHeaders(final Method method) {
		// Class-level headers go in first and method-level ones after, so a method header
		// overrides a class header of the same name, e.g. class Accept=xml and method Accept=json
		// gives json.
		final Map<String, String> headerMap = new HashMap<>();
		final Header[] classHeaders = method.getDeclaringClass().getAnnotationsByType(Header.class);
		for (final Header header : classHeaders) headerMap.put(header.name(), header.value());
		final Header[] headers = method.getAnnotationsByType(Header.class);
		for (final Header header : headers) headerMap.put(header.name(), header.value());
		return headerMap;
	}
	
	static Map<String, String> resolveParamHeaders(final Method method, final Object[] args) {
		if (args == null) return Collections.emptyMap();
		final Parameter[] parameters = method.getParameters();
		final Map<String, String> headerMap = new HashMap<>(args.length);
		for (int i = 0 ; i < parameters.length ; i++) {
			final Parameter parameter = parameters[i];
			if (parameter.isAnnotationPresent(ParamHeader.class)) {
				final ParamHeader header = parameter.getAnnotation(ParamHeader.class);
				headerMap.put(header.name(), String.valueOf(args[i]));
			}
		}
		return headerMap;
	}
	
	static Set<String> resolveQueryParameterNames(final Method method, final Object[] args) {
		// Starts with the shared immutable empty set and switches to a LinkedHashSet on the first
		// @QueryParam or @QueryMap, keeping declaration order; a method with neither returns the
		// empty set.
		Set<String> names = Collections.emptySet();
		for (int i = 0 ; i < method.getParameters().length ; i++) {
			final Parameter parameter = method.getParameters()[i];
			if (parameter.isAnnotationPresent(QueryParam.class)) {
				if (names.isEmpty()) names = new LinkedHashSet<>();
				final QueryParam queryParam = parameter.getAnnotation(QueryParam.class);
				names.add(queryParam.name());
			} else if (parameter.isAnnotationPresent(QueryMap.class)) {
				if (names.isEmpty()) names = new LinkedHashSet<>();
				// A null @QueryMap argument adds no names; the names of a non-null map are its
				// keys, turned into strings with toString.
				if (args[i] != null) {
					for (final Object name : ((Map<?, ?>) args[i]).keySet()) {
						names.add(name.toString());
					}
				}
			}
		}
		return names;
	}
	
	/**
	 * 将方法实参值中@Body声明的值取出来
	 * @param method 方法
	 * @param args 实参值
	 * @return Object 返回@Body声明的值
	 */
	public static Object resolveBody(final Method method, final Object[] args) {
		if (args == null) return null;
		final Parameter[] parameters = method.getParameters();
		// -1 marks "no @Body found yet"; a second @Body parameter throws, and without one the
		// method returns null.
		int bodyIndex = -1;
		for (int i = 0 ; i < parameters.length ; i++) {
			final Parameter parameter = parameters[i];
			if (parameter.isAnnotationPresent(Body.class)) {
				if (bodyIndex >= 0) throw new IllegalArgumentException(method.getName() + " contains more than one @Body");
				bodyIndex = i;
			}
		}
		return bodyIndex >= 0 ? args[bodyIndex] : null;
	}
	
	/**
	 * 在方法的第一个或最后一个参数中查找Callback
	 * @param method 方法
	 * @param args 实参值
	 * @return CallbackHandler 返回CallbackHandler
	 */
	public static CallbackHandler findCallbackHandler(final Method method, final Object[] args) {
		if (args == null || args.length == 0) return null;
		// Only the first and last parameters are checked, first one first; with a single argument,
		// index 0 is checked twice.
		final int[] indexes = { 0, args.length - 1 };
		for (final int index : indexes) {
			final Parameter parameter = method.getParameters()[index];
			if (Callback.class.isAssignableFrom(parameter.getType())) {
				// A Callback-typed parameter whose argument is null throws NullPointerException
				// instead of being skipped.
				return new CallbackHandler((Callback) Objects.requireNonNull(args[index], "Callback can't be null."), parameter);
			}
		}
		return null;
	}
}
