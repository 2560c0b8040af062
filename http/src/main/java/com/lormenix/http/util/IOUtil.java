package com.lormenix.http.util;

import java.io.Closeable;
import java.io.IOException;

public enum IOUtil {

	;

	/**
	 * 关闭资源, 忽略null和关闭时的IOException
	 * @param closeable 要关闭的资源
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
			// Nothing can be done about a failed close.
		}
	}
}
