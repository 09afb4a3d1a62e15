/*
 * Discovers every registered service instance, asks each one over HTTP for the path prefix it
 * wants exposed, and registers a load-balanced gateway route for its service id through
 * RouteUtil.writeRouter. Instances of the gateway's own provider id, excluded ids and ids that
 * already have a route are skipped before any request is made. Per-URL failure counts in
 * failureMap throttle retries of unreachable instances across repeated calls. The synchronized
 * block serialises reading and updating each count.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

/**
 * 动态路由工具类
 */
public class DynamicRouteUtil {
	private static final Logger logger = LoggerFactory.getLogger(DynamicRouteUtil.class);
	//失败url映射
	private static final Map<String, Integer> failureMap = Maps.newConcurrentMap();

	/**
	 * 添加动态路由
	 *
	 * @param discoveryClient 服务信息对象
	 * @param currentProviderId 当前服务供应商id
	 * @param excludes 排除供应商id列表
	 */
	public static void addDynamicRouter(
				final DiscoveryClient discoveryClient,
				final List<String> excludes,
				final String currentProviderId,
				final RouteDefinitionWriter routeDefinitionWriter,
				final ApplicationEventPublisher publisher,
				final Object source,
				final GatewayProperties properties,
				final boolean dynamicRouteExceptionEnabled) {
		List<String> services = discoveryClient.getServices();
		StringBuilder urlBuilder = new StringBuilder();
		// The inner secret is sent as a header on every probe. The bean and header are built once
		// per call and reused for all instances.
		SecrectConfig secrectConfig = EnvUtil.getBean(SecrectConfig.class);
		Header header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
		String scheme = EnvUtil.getProtocol();
		for (String service : services) {
                List<ServiceInstance> instances = discoveryClient.getInstances(service);
                for (ServiceInstance instance : instances) {
                	String id = instance.getServiceId();
                    if (currentProviderId.equals(id) || excludes.contains(id)) {
                        continue;
                    }
                    // Checked before the HTTP call, so services that are already routed cost no
                    // request, including ones added by an earlier pass. The id match ignores case.
                    if(RouteUtil.hasRouter(properties, id)) {
                    	continue;
                    }
                    // The builder is shared across iterations, so it must be cleared here or the
                    // URLs would run together.
                    urlBuilder.setLength(0);
                    urlBuilder.append(scheme)
                                    .append(instance.getHost())
                                    .append(":")
                                    .append(instance.getPort())
                                    .append("/gateway/dynamic/route");
                    synchronized (failureMap) {
                    	// Back-off trace: failures 1 and 2 still retry. Once the count is 3, each
                    	// later call skips the instance and adds one, so counts 3 to 59 give 57
                    	// skipped passes. At 60 the entry is removed and this same pass retries,
                    	// and a new failure restarts the count at 1.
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
                            String data = ApacheHttpClient.doGet(urlBuilder.toString(),
                                                                     null,
                                                                     1, 3,
                                                                     new Header[]{header});

                            // The response must be a JSON object whose non-empty data field is the
                            // path prefix, e.g. /user. Any other shape writes nothing and leaves
                            // the count as it is, while an HTTP or parse error falls into the
                            // catch.
                            Map<String, Object> urlData = JacksonUtil.getDTO(data, Map.class);
                            if (BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))) {
                                String path = (String) urlData.get("data");
                                // The route URI uses the lb scheme with the service id, so traffic
                                // is balanced over the service's instances rather than pinned to
                                // the probed host.
                                String uri = StringUtil.build("lb://", id);
                                RouteUtil.writeRouter(routeDefinitionWriter, publisher, source, properties, id, uri, path);
                                //添加成功，清理缓存
                                failureMap.remove(urlBuilder.toString());
                            }
                        } catch (Exception e) {
                        	//添加异常，增加失败计数
                            failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
                            // Errors are logged only when the flag is on; the failure count rises
                            // either way.
                            if(dynamicRouteExceptionEnabled && logger.isErrorEnabled()) {
                                logger.error("{}", e.getMessage(), e);
                            }
                        }
                    }
                }
        }
	}
}
