/*
 * Sends a GET through HttpURLConnection and returns the body decoded as UTF-8. Statuses of 400 and
 * up, and any IOException, become a RuntimeException that names the URL.
 */
package com.nortavio.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * HTTP工具
 */
public class HttpUtil {

	/**
	 * GET请求，返回响应内容；请求失败或返回错误状态码时抛出异常
	 */
	public static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				int status = connection.getResponseCode();
				// The status is checked before reading, because for error codes getInputStream
				// throws rather than returning a body.
				if (status >= 400) {
					throw new RuntimeException("GET请求[" + url + "]返回状态码：" + status);
				}
				try (InputStream in = connection.getInputStream()) {
					return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
				}
			}
			finally {
				// Runs even when the status check throws.
				connection.disconnect();
			}
		}
		catch (IOException e) {
			throw new RuntimeException("GET请求[" + url + "]失败", e);
		}
	}

}
