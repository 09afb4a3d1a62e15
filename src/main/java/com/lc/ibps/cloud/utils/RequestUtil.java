package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * <pre>
 * 描述：请求工具类
 * </pre>
 */
public class RequestUtil {

	/**
	 * 客户端IP：X-Forwarded-For的第一个地址，否则为远程地址
	 */
	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		String forwarded = request.getHeaders().getFirst("X-Forwarded-For");
		if (StringUtil.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		InetSocketAddress remoteAddress = request.getRemoteAddress();
		if (remoteAddress == null || remoteAddress.getAddress() == null) {
			return null;
		}
		return remoteAddress.getAddress().getHostAddress();
	}
}
