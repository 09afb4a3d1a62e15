/*
 * Returns, as SwaggerResource entries, a link to the Hikari monitor page of each service reachable
 * through the gateway. get() reads the gateway's routes and leaves out any route without a URI
 * host, the route to this gateway itself (matched by spring.application.name), and websocket
 * routes. It pairs each remaining host with its "route" metadata value and builds one entry per
 * distinct URL. The list is recomputed on every call.
 */
package com.lc.ibps.cloud.gateway.provider;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;
import springfox.documentation.swagger.web.SwaggerResource;

/**
 * <pre>
 * 描述：从注册中心获取服务的hikari，转换为SwaggerResource给给factory调用
 * </pre>
 */
@RestController
@ApiIgnore
@RequestMapping("/hikari-monitor-resources")
public class HikariResourcesProvider {

    /**
     * Joined to each route's "route" metadata value; for example, "/order" plus this suffix gives
     * "/order/hikari.html".
     */
    private static final String HIKARIURL = "/hikari.html";

    @Autowired
    private RouteLocator routeLocator;

    @Value("${spring.application.name}")
    private String self;

    /**
     * The mapping names no HTTP method, so any method on /hikari-monitor-resources is handled
     * here, and the reply is always status 200.
     */
    @RequestMapping
    public ResponseEntity<List<SwaggerResource>> hikariResources() {
        return new ResponseEntity<>(get(), HttpStatus.OK);
    }

    private List<SwaggerResource> get() {
        List<SwaggerResource> resources = new ArrayList<>();
        // Insertion order of hosts is kept for the output. The map is used immediately after
        // subscribe, so it contains only routes that the Flux delivers synchronously.
        Map<String, String> routeHosts = Maps.newLinkedHashMap();
        // 取出微服务中的application.name
        routeLocator.getRoutes()
                // 由于上面取出来的routes拿不到service-name，所以取出routes的host，其实就是serviceName
                .filter(route -> route.getUri().getHost() != null)
                // 过滤掉自己
                .filter(route -> !self.equals(route.getUri().getHost()))
                // 过滤掉ws的url
                .filter(route -> !"ws".equals(route.getUri().getScheme()))
                // 过滤掉wss的url
                .filter(route -> !"wss".equals(route.getUri().getScheme()))
                .subscribe(route -> {
                    // Routes whose metadata lacks "route" are ignored. For a repeated host, the
                    // newer value replaces the older one while the host's place in the order stays
                    // the same.
                    Object routeObject = route.getMetadata().get("route");
                    if (Objects.nonNull(routeObject)) {
                        routeHosts.put(route.getUri().getHost(), routeObject.toString());
                    }
                });
        // 组装成SwaggerResource
        Set<String> dealed = new HashSet<>();
        // Hosts are visited in insertion order, and a URL already present in dealed is skipped.
        // For example, svc-a and svc-b both mapped to "/x" yield one "/x/hikari.html" entry, named
        // svc-a.
        routeHosts.keySet().forEach(instance -> {
            String uri = routeHosts.get(instance);
            String url = uri + HIKARIURL;
            if (!dealed.contains(url)) {
                dealed.add(url);
                SwaggerResource swaggerResource = new SwaggerResource();
                swaggerResource.setUrl(url);
                swaggerResource.setName(instance);
                resources.add(swaggerResource);
            }
        });
        return resources;
    }

}
