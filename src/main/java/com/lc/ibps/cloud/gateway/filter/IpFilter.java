/*
 * Refuses requests from blocked client IP addresses before any token check runs. The IP comes from
 * the same RequestUtil helper GatewayFilter uses and is tested against IpConfig's allow and block
 * rules. An allowed IP always passes, even when it is also blocked. A refused request is logged as
 * a warning and gets a 401 with an ILLEGAL_IP result body, and the chain is not continued.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class IpFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(IpFilter.class);
	
	@Autowired
	@Lazy
	private IpConfig ipConfig;
	
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		if (logger.isDebugEnabled()) {
			logger.debug("running black filter.");
		}
		
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		
		// Both lookups run on every request, even though a true allow result alone decides the
		// outcome.
		boolean isWhite = ipConfig.isAllow(ip);
		if (logger.isDebugEnabled()) {
			logger.debug("white ip list is {}.", JacksonUtil.toJsonString(ipConfig.getBlocklist()));
		}
		boolean isBlack = ipConfig.isBlock(ip);
		if (logger.isDebugEnabled()) {
			logger.debug("black ip list is {}.", JacksonUtil.toJsonString(ipConfig.getBlocklist()));
		}

		// Allowed passes whatever the block rule says; not allowed and blocked is refused. Not
		// allowed and not blocked passes, so an IP found in neither list is let through.
		if(!isWhite && isBlack) {
			exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
			APIResult<Object> result=new APIResult<Object>();
			result.setState(StateEnum.ILLEGAL_IP.getCode());
			result.setCause("IpAddr is forbidden!");
				logger.warn("IpAddr {} is forbidden!", ip);
				DataBuffer dataBuffer=dataBuffer(result.toString());
				Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
				return exchange.getResponse().writeWith(bodyFlux);
		}
		
		return chain.filter(exchange);
	}
	
    /**
     * Same conversion as in AccessTokenFilter: UTF-8 bytes into a buffer of exactly their length
     * from Netty's default allocator.
     */
    private DataBuffer dataBuffer(String value){
        byte[] bytes= value.getBytes(StandardCharsets.UTF_8);
        NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
        DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
        buffer.write(bytes);
        return buffer;
    }
	
	/**
	 * Places this filter between GatewayFilter (HIGHEST_PRECEDENCE) and AccessTokenFilter
	 * (HIGHEST_PRECEDENCE + 2).
	 */
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE + 1;
	}
}
