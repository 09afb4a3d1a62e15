/*
 * Ends the per-request bookkeeping that GatewayFilter begins. It stops and prints the stopwatch
 * keyed by the request path and, in ribbon proxy mode, removes the request-local value. It then
 * continues the chain. Its order, Integer.MAX_VALUE, sorts it after the other filters defined
 * here.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 后置过滤器
 *
 */
public class GatewayPostFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);

	@Autowired
	@Lazy
	private ApplicationConfig applicationConfig;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    	ServerHttpRequest request =exchange.getRequest();
    	String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
    	String uri = request.getURI().getPath();
    	// This runs before chain.filter is called, so the timing covers the filters ahead of this
    	// one, not the downstream response.
    	StopWatchUtil.stopAndPrint(StringUtil.build("gateway.filter.", uri));
		if (logger.isDebugEnabled()) {
			logger.debug("running gateway post filter.");
			logger.debug("request ip {}.",ip);
		}
		// Must match the condition GatewayFilter uses when it stores the value, so that only a
		// stored value is removed.
		if(applicationConfig.isRibbonProxy()){
			RequestLocal.remove();
		}
        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}
