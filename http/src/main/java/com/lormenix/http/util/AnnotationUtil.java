/*
 * Finds an annotation on a method, or else on its declaring class or that class's superclasses,
 * returning the nearest match or null.
 */
package com.lormenix.http.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public enum AnnotationUtil {

	;
	
	/**
	 * 将方法的指定的注解找出
	 * @param method 方法
	 * @param clazz 注解的类型
	 * @return 如果找到则返回指定的注解对象，否则返回null
	 */
	public static <A extends Annotation> A findAnnotation(final Method method, final Class<A> clazz) {
		A annotation = method.getAnnotation(clazz);
		if (annotation != null) return annotation;
		Class<?> declaredClass = method.getDeclaringClass();
		while (declaredClass != null) {
			annotation = declaredClass.getAnnotation(clazz);
			if (annotation != null) return annotation;
			declaredClass = declaredClass.getSuperclass();
			// The search stops before Object, which carries no annotations.
			if (declaredClass == Object.class) break;
		}
		return null;
	}
}
