/*
 * Both methods share one static Jackson ObjectMapper and rethrow any mapping failure as an
 * unchecked RuntimeException that keeps the cause.
 */
package com.nortavio.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具，基于Jackson
 */
public class JsonUtil {

	/**
	 * A configured ObjectMapper may be shared across threads, so one instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * JSON文本转对象
	 */
	public static <T> T toObject(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		}
		catch (Exception e) {
			throw new RuntimeException("JSON转换对象失败", e);
		}
	}

	/**
	 * 对象转JSON文本
	 */
	public static String toJson(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		}
		catch (Exception e) {
			throw new RuntimeException("对象转换JSON失败", e);
		}
	}

}
