/*
 * Reads the client IP from a reactive request's socket address, not from headers.
 */
package com.lc.ibps.cloud.utils;

import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * <pre>
 * 描述：请求工具类
 * </pre>
 */
public class RequestUtil {

	/**
	 * 客户端IP：连接的远程地址（X-Forwarded-For由客户端填写，不可信）
	 */
	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		InetSocketAddress remoteAddress = request.getRemoteAddress();
		// Returns null when the address is missing or unresolved, and callers must handle that.
		if (remoteAddress == null || remoteAddress.getAddress() == null) {
			return null;
		}
		return remoteAddress.getAddress().getHostAddress();
	}
}
