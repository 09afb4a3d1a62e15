/*
 * Treats null, empty strings, empty collections and empty maps as empty, so loosely typed values
 * need only one check; isNotEmpty is the negation.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;
import java.util.Map;

/**
 * <pre>
 * 描述：对象判空工具类
 * </pre>
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other value counts as non-empty, including an empty array or a string of spaces.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
