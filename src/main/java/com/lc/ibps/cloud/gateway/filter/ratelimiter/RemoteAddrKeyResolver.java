/*
 * Gives the gateway rate limiter the client's connection IP as its key, so each address is limited
 * separately.
 */
package com.lc.ibps.cloud.gateway.filter.ratelimiter;

import com.lc.ibps.cloud.utils.RequestUtil;

import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * <pre>
 * 描述：按客户端IP限流
 * </pre>
 */
public class RemoteAddrKeyResolver implements KeyResolver {

	@Override
	public Mono<String> resolve(ServerWebExchange exchange) {
		// justOrEmpty turns a null address into an empty Mono instead of failing.
		return Mono.justOrEmpty(RequestUtil.getIpAddrByServerHttpRequest(exchange.getRequest()));
	}
}
