/*
 * Defines shared gateway infrastructure beans: a heartbeat event listener, and a CORS web filter
 * that applies one permissive policy to every path. It also defines the Redis rate limiter and the
 * key resolver that rate-limited routes can refer to by bean name. The limiter's replenish rate
 * and burst capacity come from RedisRateLimiterConfig.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.cloud.gateway.filter.ratelimiter.RemoteAddrKeyResolver;
import com.lc.ibps.cloud.gateway.listener.HeartbeatEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.ratelimit.RedisRateLimiter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.CorsWebFilter;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.server.WebFilter;
import org.springframework.web.util.pattern.PathPatternParser;

@Configuration
public class InitialConfigure {

	private static Logger LOGGER = LoggerFactory.getLogger(InitialConfigure.class);

	@Bean
	public HeartbeatEventListener heartbeatEventListener(Environment env) {return new HeartbeatEventListener(env);
	}

	@Bean
    public WebFilter corsFilter() {
		if(LOGGER.isInfoEnabled()) {
			LOGGER.info("Creating cors filter...");
		}
		
		final CorsConfiguration config = new CorsConfiguration();
		// Any origin pattern, method and header is accepted with credentials disabled. Browsers
		// may cache a preflight answer for 3600 seconds, one hour.
		config.addAllowedOriginPattern("*");
		config.setAllowCredentials(false);
		config.addAllowedMethod("*");
		config.addAllowedHeader("*");
		config.setMaxAge(3600L);
		final UrlBasedCorsConfigurationSource configSource = new UrlBasedCorsConfigurationSource(new PathPatternParser());
		configSource.registerCorsConfiguration("/**", config);
		
        return new InnerCorsFilter(configSource);
    }
	
	/**
	 * Extends CorsWebFilter only to give it an order, so that CORS handling sorts ahead of other
	 * ordered web filters.
	 */
	class InnerCorsFilter extends CorsWebFilter implements Ordered {

		public InnerCorsFilter(CorsConfigurationSource configSource) {
			super(configSource);
		}

		@Override
		public int getOrder() {
			return Ordered.HIGHEST_PRECEDENCE;
		}
		
	}

	/**
	 * The replenish rate and burst capacity are read once, when the bean is created, so later
	 * config changes do not reach this instance.
	 */
	@Bean(name = "redisRateLimiter")
	public RedisRateLimiter redisRateLimiter(RedisRateLimiterConfig redisRateLimiterConfig) {
		return new RedisRateLimiter(redisRateLimiterConfig.getReplenishRate(), redisRateLimiterConfig.getBurstCapacity());
	}

	/**
	 * Registered under an explicit name so that route configuration can pick this resolver by bean
	 * name.
	 */
	@Bean(name = "remoteAddrKeyResolver")
	public RemoteAddrKeyResolver remoteAddrKeyResolver() {
		return new RemoteAddrKeyResolver();
	}
}
