/*
 * Reads typed values from a Properties object through one generic helper, which each typed method
 * calls with its own parser. A missing key returns the default without logging, while a value the
 * parser rejects logs a warning and returns the default.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;

/**
 * Typed reads of server properties: a missing key gives the default, and so does a value that
 * does not parse, after a warning.
 */
public class IPUtilities {
	public static int getIntegerValue(Properties props, String key, int defaultValue, ClientLogger logger) {
		return getValue(props, key, defaultValue, logger, Integer::valueOf);
	}

	public static long getLongValue(Properties props, String key, long defaultValue, ClientLogger logger) {
		return getValue(props, key, defaultValue, logger, Long::valueOf);
	}

	public static boolean getBooleanValue(Properties props, String key, boolean defaultValue, ClientLogger logger) {
		return getValue(props, key, defaultValue, logger, value -> {
			// Boolean.valueOf would read any other text, such as "yes", as false, so that text is
			// rejected here and takes the warning-and-default path instead.
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				throw new IllegalArgumentException(value);
			return Boolean.valueOf(value);
		});
	}

	private static <T> T getValue(Properties props, String key, T defaultValue, ClientLogger logger,
			Function<String, T> parser) {
		String value = props.getProperty(key);
		if (value == null)
			return defaultValue;
		try {
			// Trimming first lets " 30 " parse as 30; NumberFormatException from Integer.valueOf
			// and Long.valueOf extends IllegalArgumentException, so the one catch covers every
			// parser here.
			return parser.apply(value.trim());
		} catch (IllegalArgumentException e) {
			logger.logMessage(Level.WARNING, "Bad value for " + key + ": " + value);
			return defaultValue;
		}
	}
}
