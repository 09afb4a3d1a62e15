/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper. Jackson's checked
 * processing errors become IllegalArgumentException, which keeps the original exception as its
 * cause.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * <pre>
 * 描述：JSON转换工具类
 * </pre>
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * 空串返回null，非法JSON抛出异常
	 */
	public static <T> T getDTO(String json, Class<T> clazz) {
		// Whitespace-only input also returns null, because isBlank trims first.
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
