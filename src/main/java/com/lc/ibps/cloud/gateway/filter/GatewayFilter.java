/*
 * Opens per-request handling as the first of this gateway's ordered global filters. It resolves
 * the client IP and starts a per-path stopwatch that GatewayPostFilter later stops. In ribbon
 * proxy mode it also stores the IP in a RequestLocalModel that GatewayPostFilter removes. It then
 * rebuilds the request with headers added by RouteUtil from the client IP and the gateway's route
 * properties, and passes that exchange on.
 */
package com.lc.ibps.cloud.gateway.filter;

import cn.hutool.core.lang.UUID;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.gateway.utils.RouteUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GatewayFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

	public GatewayFilter(Environment env){}

	@Autowired
	@Lazy
	private ApplicationConfig applicationConfig;

	@Resource
	@Lazy
	private GatewayProperties properties;


    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain){
    	ServerHttpRequest request =exchange.getRequest();
		String uri = request.getURI().getPath();
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		if (logger.isDebugEnabled()) {
			logger.debug("running gateway filter.");
			logger.debug("request uri {}.",uri);
			logger.debug("request ip {}.",ip);
		}

		// The timer key is "gateway.filter." plus the path, e.g. gateway.filter./api/user for
		// /api/user. GatewayPostFilter builds the same string to stop it, so both must stay in
		// step.
		StopWatchUtil.initAndStart(UUID.fastUUID().toString(true), Level.DEBUG, StringUtil.build("gateway.filter.", uri), uri);
		if(applicationConfig.isRibbonProxy()){
			RequestLocalModel current=new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		// The status is preset to 200. IpFilter and AccessTokenFilter overwrite it with 401 when
		// they refuse a request.
		exchange.getResponse().setStatusCode(HttpStatus.OK);

		ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
		RouteUtil.addHeaders(request, ip, builder);
		RouteUtil.addRouteHeader(properties, exchange, builder);
		// Headers are added through the mutate builder, and downstream filters and the route
		// receive the rebuilt request, not the original.
		return chain.filter(exchange.mutate().request(builder.build()).build());
    }

    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;

    }
}
