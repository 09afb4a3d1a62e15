/*
 * Requires an access token on each incoming request before the gateway forwards it. At debug level
 * it first logs the path, the headers with credential values masked, and the query-parameter
 * names. A request passes straight through when authorization or this filter is disabled, or its
 * path is ignored. It also passes when it presents the anonymous secret, or when anonymous access
 * is switched on by property. Otherwise a token from either header spelling or the access_token
 * query parameter lets it through, and a request with none gets a 401 with an ILLEGAL_TOKEN result
 * body.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.entity.APIResult;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AccessTokenFilter implements GlobalFilter, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(AccessTokenFilter.class);
    @Autowired
    @Lazy
    private AuthorizationConfig authorizationConfig;
    @Autowired
    @Lazy
    private SecrectConfig secrectConfig;
    @Autowired
	private Environment env;
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain){
        ServerHttpRequest request = exchange.getRequest();
        if (logger.isDebugEnabled()) {
            logger.debug("Running AccessTokenFilter.");
        }
        String uri = request.getURI().getPath();
        if (logger.isDebugEnabled()) {
            logger.debug("AccessTokenFilter uri is {}.", uri);
        }

        HttpHeaders headers = request.getHeaders();
        // Each header's values are serialised as a JSON list, so a header sent twice shows both
        // values. The map is built on every request, even when debug logging is off.
        Map<String, String> headerMap = new HashMap<>();
        Set<String> keys = headers.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String headerName = it.next();
            String lowerName = headerName.toLowerCase(Locale.ROOT);
            // credential headers are masked so they never reach the log
            boolean secret = lowerName.contains("authorization") || lowerName.contains("token");
            headerMap.put(headerName, secret ? "******" : JacksonUtil.toJsonString(headers.get(headerName)));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("AccessTokenFilter headers is {}.", JacksonUtil.toJsonString(headerMap));
            // Only parameter names are logged, which keeps a query-string access_token value out
            // of the log.
            logger.debug("AccessTokenFilter paramters is {}.", JacksonUtil.toJsonString(request.getQueryParams().keySet()));
        }

        // Checked in order: global authorization switch, this filter's own switch, then the URI
        // ignore list. Any one of them skips the token check entirely.
        if (!authorizationConfig.isEnable() || !authorizationConfig.isAccessTokenFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
            exchange.getResponse().setStatusCode(HttpStatus.OK);
            return chain.filter(exchange);
        }

        String anonymousHeader = request.getHeaders().getFirst("X-Authorization-anonymous");
        // Defaults to false when the property is not set.
        boolean anonymous = env.getProperty("com.lc.gateway.anonymous.enabled", Boolean.class, false);
        // && binds tighter than ||, so the property alone admits every request. With the property
        // off, the header must be non-blank and equal the configured anonymous secret.
        if (StringUtil.isNotBlank(anonymousHeader) && secrectConfig.getAnonymousSecretValue().equals(anonymousHeader) || anonymous) {
            exchange.getResponse().setStatusCode(HttpStatus.OK);
            return chain.filter(exchange);
        }
        String accessTokenHeader = request.getHeaders().getFirst("X-Authorization-access_token");
        String accessTokenHeaderNormal = request.getHeaders().getFirst("X-Authorization-access-token");
        // Preference is X-Authorization-access_token, then X-Authorization-access-token, then the
        // access_token query parameter. With the first header blank, the second set to abc and
        // ?access_token=xyz, the token is abc. With both headers blank it is xyz, and with all
        // three blank it is null.
        accessTokenHeader = StringUtil.isBlank(accessTokenHeader) ? accessTokenHeaderNormal : accessTokenHeader;
        String accessTokenParameter = request.getQueryParams().getFirst("access_token");
        String accessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;

        // Only the token's presence is checked here; this filter does not compare its value
        // against anything.
        if (null != accessToken) {
            exchange.getResponse().setStatusCode(HttpStatus.OK);
            return chain.filter(exchange);
        }

        // The chain is not called on this path, so the request never reaches a route. The body is
        // whatever APIResult.toString produces.
        exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
        APIResult<Object> result = new APIResult<>();
        result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
        result.setCause("access token is not correct!");

        DataBuffer dataBuffer = dataBuffer(result.toString());
        Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);

        return exchange.getResponse().writeWith(bodyFlux);
    }

    /**
     * Copies the UTF-8 bytes into a buffer sized exactly to them, allocated from Netty's default
     * allocator.
     */
    private DataBuffer dataBuffer(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);

        NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
        DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
        buffer.write(bytes);
        return buffer;
    }

    /**
     * Runs after GatewayFilter (HIGHEST_PRECEDENCE) and IpFilter (HIGHEST_PRECEDENCE + 1), so a
     * blocked IP is refused before any token check.
     */
    @Override
    public int getOrder() {
        return HIGHEST_PRECEDENCE + 2;
    }

}
