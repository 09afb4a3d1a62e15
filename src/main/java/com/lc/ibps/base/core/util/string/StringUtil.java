/*
 * Provides null-safe blank checks and plain concatenation.
 */
package com.lc.ibps.base.core.util.string;

/**
 * <pre>
 * 描述：字符串工具类
 * </pre>
 */
public class StringUtil {

	public static boolean isBlank(String str) {
		// Trimming first makes "  " blank, as well as null and "".
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 拼接字符串
	 */
	public static String build(Object... values) {
		StringBuilder builder = new StringBuilder();
		for (Object value : values) {
			// append writes a null element as "null", so build("a", 1, null) gives "a1null".
			builder.append(value);
		}
		return builder.toString();
	}
}
