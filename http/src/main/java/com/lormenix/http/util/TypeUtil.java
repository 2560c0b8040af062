/*
 * Classifies and converts reflected types for proxied method results: it matches primitives and
 * their wrappers, turns strings into primitive values, detects Future and CompletableFuture, and
 * unwraps the first type argument of those built-in generics. Two static sets are filled once in
 * the static initializer and only read afterwards. isPrimitiveType and isVoidType fall back to
 * isTypeOf, so a wrapped result such as Future<Long> is classified by its type argument.
 */
package com.lormenix.http.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Checks and conversions of the result types of proxied methods.
 */
public enum TypeUtil {

	;
	
	/** 异步类型 */
	private static Set<Type> supportAsyncTypes = new HashSet<>();
	
	/**
	 * Generic types whose first type argument is unwrapped by findActualType and isTypeOf; it is
	 * seeded with the async types.
	 */
	private static Set<Type> builtinTypes = new HashSet<>();
	
	static {
		supportAsyncTypes.add(Future.class);
		supportAsyncTypes.add(CompletableFuture.class);
		// Copied after both adds, so builtinTypes holds both async types.
		builtinTypes.addAll(supportAsyncTypes);
	}

	/**
	 * Void.TYPE is void.class, so void, Void and, through isTypeOf, Future<Void> all count as
	 * void.
	 */
	public static boolean isVoidType(Type rawType) {
		return isPrimitiveType(rawType, Void.class);
	}
	
	/**
	 * 将内置的基本类型值从String转为真实的类型
	 * @param value String值
	 * @param primitiveType Class 基本类型
	 * @return Object 返回java基本类型值
	 */
	public static <T> T resolvePrimitiveTypeValue(final String value, final Type primitiveType) {
		// The casts to T are unchecked, so the caller's T must match primitiveType; a malformed
		// number throws NumberFormatException, while Boolean.valueOf gives false for any text
		// other than a case-insensitive "true".
		if (primitiveType == Integer.class || primitiveType == int.class) return (T) Integer.valueOf(value);
		if (primitiveType == Long.class || primitiveType == long.class) return (T) Long.valueOf(value);
		if (primitiveType == Float.class || primitiveType == float.class) return (T) Float.valueOf(value);
		if (primitiveType == Double.class || primitiveType == double.class) return (T) Double.valueOf(value);
		if (primitiveType == Boolean.class || primitiveType == boolean.class) return (T) Boolean.valueOf(value);
		if (primitiveType == Short.class || primitiveType == short.class) return (T) Short.valueOf(value);
		if (primitiveType == Byte.class || primitiveType == byte.class) return (T) Byte.valueOf(value);
		if (primitiveType == Character.class || primitiveType == char.class) {
			// A char needs exactly one character, so "ab" or "" throws.
			if (value.length() != 1) throw new IllegalStateException("can't convert " + value + " to char");
			return (T) Character.valueOf(value.charAt(0));
		}
		// Any other type, String included, is rejected.
		throw new IllegalStateException("not primitive type " + primitiveType.getTypeName());
	}
	
	public static boolean isPrimitiveType(Type rawType) {
		return isPrimitiveType(rawType, Integer.class)
				|| isPrimitiveType(rawType, Long.class)
				|| isPrimitiveType(rawType, Float.class)
				|| isPrimitiveType(rawType, Double.class)
				|| isPrimitiveType(rawType, Boolean.class)
				|| isPrimitiveType(rawType, Short.class)
				|| isPrimitiveType(rawType, Byte.class)
				|| isPrimitiveType(rawType, Character.class);
	}
	
	/**
	 * 判断类型是否为指定包装类型或其对应的基本类型
	 * @param rawType 源类型
	 * @param primitiveWrapperType 包装类型
	 * @return boolean
	 */
	public static boolean isPrimitiveType(final Type rawType, final Class<?> primitiveWrapperType) {
		// Every wrapper has a public static TYPE field holding its primitive class, e.g.
		// Integer.TYPE is int.class; the argument to get is ignored for a static field.
		try {
			final Field typeField = primitiveWrapperType.getField("TYPE");
			final Class<?> primitiveType = (Class<?>) typeField.get(primitiveWrapperType);
			if (rawType == primitiveType || rawType == primitiveWrapperType) return true;
			// Wrappers are final, so for plain classes this fallback only adds built-in generics
			// such as CompletableFuture<Integer>.
			return isTypeOf(rawType, primitiveWrapperType);
		} catch (NoSuchFieldException e) {
			// A class without a TYPE field, such as String, is not a wrapper.
			throw new IllegalStateException(primitiveWrapperType.getName() + " not a primitive wrapper class.", e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public static boolean isAsyncType(final Type rawType) {
		// A raw Future.class matches directly, and Future<String> matches through its raw type;
		// wildcards, arrays and other Type kinds give false.
		if (supportAsyncTypes.contains(rawType)) return true;
		if (rawType instanceof ParameterizedType) return supportAsyncTypes.contains( ((ParameterizedType) rawType).getRawType());
		return false;
	}
	
	/** 取内置泛型类型的实际类型参数 */
	public static Type findActualType(final Type rawType) {
		// Plain classes are returned unchanged; CompletableFuture<String> gives String, while
		// List<String> is returned as it is.
		if (rawType instanceof Class) return rawType;
		if (rawType instanceof ParameterizedType) {
			final ParameterizedType parameterizedType = (ParameterizedType) rawType;
			if (builtinTypes.contains(parameterizedType.getRawType()))
				return parameterizedType.getActualTypeArguments()[0];
		}
		return rawType;
	}
	
	/**
	 * 判断类型相等
	 * @param rawType 源类型
	 * @param targetType 判断的类型
	 * @return boolean 判断结果
	 */
	public static boolean isTypeOf(final Type rawType, final Type targetType) {
		if (rawType == targetType) return true;
		if (rawType instanceof ParameterizedType) {
			final ParameterizedType parameterizedType = (ParameterizedType) rawType;
			// A parameterized type that is not built in, such as List<Integer>, never matches.
			if (!builtinTypes.contains(parameterizedType.getRawType())) return false;
			// For a built-in generic, its first type argument is compared: Future<Integer> matches
			// Number because Integer is assignable to Number, but Future<Number> does not match Integer.
			final Type type = parameterizedType.getActualTypeArguments()[0];
			if (type == targetType) return true;
			if (type instanceof Class && targetType instanceof Class)
				return((Class<?>) targetType).isAssignableFrom( (Class<?>)type);
			return false;
		} else if (rawType instanceof Class && targetType instanceof Class) {
			// This is true when rawType is the same as or a subtype of targetType.
			return ((Class<?>) targetType).isAssignableFrom( (Class<?>)rawType);
		}
		// Other pairs, such as a type variable against a class, do not match.
		return false;
	}
}
