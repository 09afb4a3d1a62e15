/*
 * Shared helpers for the gateway's route table, which lives both in the RouteDefinitionWriter and
 * in the route list of GatewayProperties. writeRouter saves a new definition reactively and, on
 * success, appends it to that list and publishes a RefreshRoutesEvent. hasRouter reads the same
 * list, so it guards writeRouter against duplicates and deleteRouter against unknown ids.
 * deleteRouter removes from the writer only, leaving the list to the caller. addHeaders and
 * addRouteHeader stamp forwarding headers; the latter derives the API prefix from the matched
 * route's Path predicate.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.SecrectConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.util.Pair;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 路由操作常用的工具类
 */
public class RouteUtil {
	private static final Logger logger = LoggerFactory.getLogger(RouteUtil.class);

    /**
     * Adds the gateway secret, the caller's IP and the lower-cased HTTP method, e.g. POST becomes
     * post.
     */
    public static void addHeaders(ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
    	SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
    	builder.header("X-Authorization-gateway",secrectConfig.getGatewaySecretValue());
        builder.header("X-Authorization-client", ip);
        builder.header("X-Authorization-method", request.getMethodValue().toLowerCase());
    }
    
    /**
     * 添加路由前缀头信息
     */
    public static Pair<String, String> addRouteHeader(GatewayProperties properties, ServerWebExchange exchange, ServerHttpRequest.Builder builder) {
		// The matched Route comes from the exchange attribute set during route matching, and its
		// id is then looked up in the properties list. A route absent from that list returns null,
		// and no prefix header is added.
		String attributeName = ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR;
		Route gatewayRoute = exchange.getAttribute(attributeName);
		String routeId = gatewayRoute.getId();
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		RouteDefinition currentRouteDefinition = null;
		for (RouteDefinition r : routeDefinitions) {
			if(r.getId().equals(routeId)) {
				currentRouteDefinition = r;
				break;
			}
		}
		if (Objects.isNull(currentRouteDefinition)) {
			return null;
		}
		String routeValue = "";
		List<PredicateDefinition> predicateDefinitions = currentRouteDefinition.getPredicates();
		for (PredicateDefinition p : predicateDefinitions) {
			if (!p.getName().equals("Path")) {
				continue;
			}
			Map<String, String> args = p.getArgs();
			// The first argument of a Path predicate written in shortcut text, like the one
			// writeRouter builds, is stored under this generated key. The first Path predicate
			// with a non-blank value wins.
			String pathValue = args.get("_genkey_0");
			if (StringUtil.isNotBlank(pathValue)) {
				routeValue = pathValue;
				break;
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		routeValue = routeValue.replace("/\\?", "");
		if(logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		routeValue = routeValue.replace("/**", "");
		if(logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		routeValue = routeValue.replace("/*", "");
		if(logger.isDebugEnabled()) {
			logger.debug("{}={}", attributeName, routeValue);
		}
		
		builder.header("X-Authorization-api-prefix", routeValue);
		return Pair.of(routeId, routeValue);
	}

	/**
     * 写路由信息
     */
    public static void writeRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id, String uri, String pattern) {
    	// Ids match ignoring case, so an existing route whose id differs only in case blocks the
    	// write.
    	if(hasRouter(properties, id)) {
    		return;
    	}
        RouteDefinition routeDefinition = new RouteDefinition();

        // Deferred so the definition is filled only when the save subscribes. The object is
        // declared outside the lambda because doOnSuccess appends this same instance to the
        // properties list.
        Mono<RouteDefinition> route = Mono.defer(() -> {
            routeDefinition.setId(id);
            routeDefinition.setUri(URI.create(uri));
            Map<String, Object> metadata = Maps.newHashMap();
            metadata.put("route", pattern);
            routeDefinition.setMetadata(metadata);

            List<PredicateDefinition> predicates = new ArrayList<>();
            PredicateDefinition predicate = new PredicateDefinition(StringUtil.build("Path=",pattern,"/**"));
            predicates.add(predicate);
            routeDefinition.setPredicates(predicates);

            List<FilterDefinition> filters = new ArrayList<>();
            // Strips as many leading segments as the pattern has. For /api/user, the split gives
            // empty, api and user, so the value is 2 and /api/user/list is forwarded as /list. A
            // pattern without a leading slash gives one less.
            int stripPrefix = pattern.split("/").length - 1;
            FilterDefinition filter = new FilterDefinition(StringUtil.build("StripPrefix=", stripPrefix));
            filters.add(filter);
            routeDefinition.setFilters(filters);

            return Mono.just(routeDefinition);
        });

        Mono<ResponseEntity<Object>> responseMono = routeDefinitionWriter.save(route.map(r -> {
        	r.setId(id);
        	logger.info("save routeDefinition => {}", r);
            return r;
        })).then(Mono.defer(() -> {
            Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.created(URI.create(StringUtil.build("/routes/" , id))).build());
            logger.info("created routeDefinition <<<");
            return m;

        })).doOnSuccess(r -> {
            // Runs only when the save completes without error. Appending here is what lets
            // hasRouter see the route on later calls, and the event makes the gateway reload its
            // routes.
            properties.getRoutes().add(routeDefinition);
            publisher.publishEvent(new RefreshRoutesEvent(source));   //更新匹配数据
            logger.info("add routeDefinition => {} successed", routeDefinition);
        }).onErrorResume(t -> {
            Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.badRequest().build());
            logger.error("error routeDefinition => {}", t.getMessage(), t);
            return m;
        });
        // The chain runs only once subscribed here, and its resulting response value is discarded.
        responseMono.subscribe();
    }
    public static void deleteRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id) {
    	// Acts only on ids present in the properties list and deletes them from the writer alone;
    	// the caller must drop the definition from that list itself. A NotFoundException becomes a
    	// 404 value with no refresh event.
    	if(hasRouter(properties, id)) {
    		Mono<ResponseEntity<Object>> mono = routeDefinitionWriter.delete(Mono.just(id)).then(Mono.defer(() -> Mono.just(ResponseEntity.ok().build()))).doOnSuccess(r -> {
                if(logger.isWarnEnabled()) logger.warn("delete routeDefinition id => {}", id);
                publisher.publishEvent(new RefreshRoutesEvent(source));
            }).onErrorResume(NotFoundException.class, t -> Mono.just(ResponseEntity.notFound().build()));
            mono.subscribe();
    	}
    }
    
    /**
     * 是否有路由信息
     */
    public static boolean hasRouter(GatewayProperties properties, String id) {
		// Linear scan of the properties list that stops at the first id matching ignoring case.
		for (RouteDefinition r : properties.getRoutes()){
			if(r.getId().equalsIgnoreCase(id)) {
				if(logger.isDebugEnabled()) {
					logger.debug("routeDefinition id {} has exsit", id);
				}
				return true;
			}
		}
		return false;
	}
}
