/*
 * Registers WebSocket routes reported by instances of one socket provider service, then prunes
 * socket routes whose health check fails. Each matching instance is probed for a route path plus
 * variables holding a route id, target URI and health URI. The health URI is recorded in
 * socketHealthUriMap and the route is written through RouteUtil.writeRouter. After the probe loop,
 * deleteSocketRouter health-checks every route whose id starts with ws- and removes failing ones
 * from both the writer and the GatewayProperties list. Probe failures are throttled per URL in
 * failureMap with the same 3/60 back-off as the dynamic route probe.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

/**
 * SOCKET路由工具类
 */
public class SocketRouteUtil {

    private static final Logger logger = LoggerFactory.getLogger(SocketRouteUtil.class);

    /**
     * Only routes whose id has this prefix are candidates for pruning, so a provider-reported id
     * without it is never removed here.
     */
    private static final String SOCKET_ROUTER_PREFIX = "ws-";
    
    /**
     * Per-probe-URL failure counts, separate from DynamicRouteUtil's map, read and updated only
     * while synchronized on this map.
     */
    private static final Map<String, Integer> failureMap = Maps.newConcurrentMap();

    /**
     * 添加SOCKET路由
     *
     * @param discoveryClient 服务信息对象
     * @param socketProviderId SOCKET服务供应商id
     */
    public static void addSocketRouter(DiscoveryClient discoveryClient, String socketProviderId,
	    RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, boolean dynamicSocketRouteExceptionEnabled) {
	List<String> socketRouterIds = new ArrayList<String>();
	List<String> services = discoveryClient.getServices();
	StringBuilder urlBuilder = new StringBuilder();
	SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
	Header header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
	String scheme = EnvUtil.getProtocol();
	for (String service : services) {
	    List<ServiceInstance> instances = discoveryClient.getInstances(service);
	    for (ServiceInstance instance : instances) {
		// No exclusion or existing-route check happens before probing; writeRouter itself skips
		// ids that are already routed.
		if (socketProviderId.equals(instance.getServiceId())) {
		    urlBuilder.setLength(0);
		    urlBuilder.append(scheme)
		    .append(instance.getHost())
		    .append(":")
		    .append(instance.getPort())
		    .append("/socket/ws/url/local");
		    synchronized (failureMap) {
		    	// Same trace as the dynamic probe: counts 3 to 59 skip and increment, and 60
		    	// clears the entry and retries in this pass.
		    	int failureCount = failureMap.getOrDefault(urlBuilder.toString(), 0);
	                //最大60次失败后
	                if (failureCount >= 60) {
	                	failureMap.remove(urlBuilder.toString());
	                } else if (failureCount >= 3 && failureCount < 60) {
	                    //超过3次失败,小于60增加1次
	                	failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
	                    continue;
	                }
	                try {
				String data = ApacheHttpClient.doGet(urlBuilder.toString(), null, 1, 3, new Header[] { header });
				Map<String, Object> urlData = JacksonUtil.getDTO(data, Map.class);
				if (BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))) {
				    String path = (String) urlData.get("data");
				    // The response must also carry a variables map with id and uri. If variables
				    // is missing or has the wrong type, the exception is caught and counted as a
				    // failure.
				    Map<String, Object> variables = (Map<String, Object>) urlData.get("variables");
				    String id = (String) variables.get("id");
				    socketRouterIds.add(id);
				    String uri = (String) variables.get("uri");
				    String healthUri = (String) variables.get("healthUri");
				    // The health URI is refreshed on every successful probe, even when the route
				    // already exists, so pruning can check routes written in earlier passes.
				    if(StringUtil.isNotBlank(healthUri)) {
					socketHealthUriMap.put(id, healthUri);
				    }
				    RouteUtil.writeRouter(routeDefinitionWriter, publisher, source, properties, id, uri, path);
	                          //添加成功，清理缓存
	                          failureMap.remove(urlBuilder.toString());
				}
			} catch (Exception e) {
	                  //添加异常，增加失败计数
	                  failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
				if(dynamicSocketRouteExceptionEnabled && logger.isErrorEnabled()) {
					logger.error("{}", e.getMessage(), e);
				}
			}
	            }
		}
	    }
	}
	// Pruning runs on every call, even when no instance matched or all probes were skipped by the
	// back-off.
	deleteSocketRouter(routeDefinitionWriter, publisher, source, properties);
    }

    private static void deleteSocketRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties) {
	List<RouteDefinition> routeDefinitions = properties.getRoutes();
	Iterator<RouteDefinition> it =  routeDefinitions.iterator();
	while(it.hasNext()) {
	    RouteDefinition r = it.next();
	    // deleteRouter is called first because it acts only on ids still in the properties list.
	    // The iterator's remove then takes the definition out of that list, which deleteRouter
	    // leaves in place.
	    if(r.getId().startsWith(SOCKET_ROUTER_PREFIX) && hasNotHeart(r)) {
		RouteUtil.deleteRouter(routeDefinitionWriter, publisher, source, properties, r.getId());
		it.remove();
	    }
	}
    }

    private static Map<String, String> socketHealthUriMap = Maps.newConcurrentMap();
    private static boolean hasNotHeart(RouteDefinition r) {
	// A route is treated as dead when no health URI is recorded for it, when the health response
	// parses to an empty map, or when its status is not UP ignoring case. Only a reported UP keeps
	// it.
	String healthUri = socketHealthUriMap.get(r.getId());
	if(StringUtil.isBlank(healthUri)) {
	    if(logger.isWarnEnabled()) {
		logger.warn("delete routeDefinition id => {} of service uri is null!", r.getId());
	    }
	    return true;
	}

	SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
	Header header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
	String data = ApacheHttpClient.doGet(healthUri, null, null, null, new Header[] { header });
	Map<String, Object> dataMap = JacksonUtil.getDTO(data, Map.class);
	if(BeanUtils.isEmpty(dataMap)) {
	    // The recorded URI is dropped along with the route, so a later probe must report it again
	    // before this id can pass a check.
	    socketHealthUriMap.remove(r.getId());
	    if(logger.isWarnEnabled()) {
		logger.warn("delete routeDefinition id => {} of service connecnt fail!", r.getId());
	    }
	    return true;
	}
	String status = (String) dataMap.get("status");
	if(!"UP".equalsIgnoreCase(status)) {
	    socketHealthUriMap.remove(r.getId());
	    if(logger.isWarnEnabled()) {
		logger.warn("delete routeDefinition id => {} of service not up!", r.getId());
	    }
	    return true;
	}
	return false;
    }
}
