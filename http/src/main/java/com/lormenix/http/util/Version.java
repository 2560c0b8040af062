/*
 * Loads the build version once, when the enum class is initialised, from version.properties beside
 * this class, and hands out that cached value.
 */
package com.lormenix.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public enum Version {

	;

	/** Written by the build: Maven filters version.properties with the pom's version. */
	private static final String VERSION = load();

	/**
	 * @return 构建时的版本号
	 */
	public static String getVersion() {
		return VERSION;
	}

	private static String load() {
		final Properties properties = new Properties();
		try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
			if (in != null) properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// If the resource is absent the properties stay empty and this returns null.
		return properties.getProperty("version");
	}
}
