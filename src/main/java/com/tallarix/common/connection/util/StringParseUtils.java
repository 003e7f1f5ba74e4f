package com.tallarix.common.connection.util;

/** Number parsing for attribute values. */
public class StringParseUtils {
	/** Parses a trimmed decimal int; throws NumberFormatException on bad text. */
	public static int parseInt(String value) {
		return Integer.parseInt(value.trim());
	}

	/** Like parseInt, but null or bad text gives 0. */
	public static int parseIntSafe(String value) {
		try {
			return parseInt(value);
		} catch (RuntimeException ex) {
			return 0;
		}
	}
}
