/*
 * Registers the gateway's global filters as Spring beans: GatewayFilter, IpFilter and
 * AccessTokenFilter, which run in that order by their own getOrder values, then GatewayPostFilter,
 * and Sentinel's gateway filter. Because they are created as beans, Spring fills in their
 * autowired fields.
 */
package com.lc.ibps.cloud.config;

import com.alibaba.csp.sentinel.adapter.gateway.sc.SentinelGatewayFilter;
import com.lc.ibps.cloud.gateway.filter.AccessTokenFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;
import com.lc.ibps.cloud.gateway.filter.IpFilter;

import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

@Configuration
public class FilterInitialConfigure {
	@Bean
	public GatewayFilter gatewayFilter(Environment env) {
		return new GatewayFilter(env);
	}
	
	@Bean
	public GatewayPostFilter gatewayPostFilter() {
		return new GatewayPostFilter();
	}
	
	@Bean
	public IpFilter ipFilter() {
		return new IpFilter();
	}
	
	@Bean
	public AccessTokenFilter accessTokenFilter() {
		return new AccessTokenFilter();
	}
	
	@Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public GlobalFilter sentinelGatewayFilter() {
        return new SentinelGatewayFilter();
    }
}
