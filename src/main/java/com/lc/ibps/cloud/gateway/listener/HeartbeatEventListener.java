/*
 * Adds gateway routes whenever the discovery client publishes a heartbeat, with each kind of route
 * switched on by its own configuration flag. The constructor reads three values from the
 * Environment: the gateway's own service id, the id of the service that serves sockets, and the
 * service ids to leave out. The event publisher is stored through ApplicationEventPublisherAware.
 * On each HeartbeatEvent, onApplicationEvent passes these values, together with the injected
 * discovery client, route writer and gateway properties, to SocketRouteUtil and DynamicRouteUtil.
 */
package com.lc.ibps.cloud.gateway.listener;

import com.lc.ibps.cloud.gateway.utils.DynamicRouteUtil;
import com.lc.ibps.cloud.gateway.utils.SocketRouteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;

/**
 * <pre>
 * 描述：监听服务注册事件
 * </pre>
 */
public class HeartbeatEventListener implements ApplicationListener<HeartbeatEvent>, ApplicationEventPublisherAware {

    @Resource
    @Lazy
    private GatewayProperties properties;
    @Resource
    @Lazy
    private DiscoveryClient discoveryClient;
    @Resource
    @Lazy
    private RouteDefinitionWriter routeDefinitionWriter;
    /**
     * Both features default to false. For each one, the first flag decides whether its utility is
     * called at all, and the "exception" flag is passed to that utility unchanged as its last
     * argument.
     */
    @Value("${com.lc.gateway.dynamic-socket-route.enabled:false}")
    private boolean dynamicSocketRouteEnabled;
    @Value("${com.lc.gateway.dynamic-socket-route.exception.enabled:false}")
    private boolean dynamicSocketRouteExceptionEnabled;

    @Value("${com.lc.gateway.dynamic-route.enabled:false}")
    private boolean dynamicRouteEnabled;
    @Value("${com.lc.gateway.dynamic-route.exception.enabled:false}")
    private boolean dynamicRouteExceptionEnabled;

    /**
     * 路由事件
     */
    private ApplicationEventPublisher publisher;
    /**
     * 当前环境对象
     */
    private Environment env;
    /**
     * 当前Id
     */
    private final String providerId;
    /**
     * socket对应的服务id
     */
    private final String socketProviderId;
    /**
     * 不需要转发的服务id
     */
    private final List<String> excludes = new ArrayList<>();

    public HeartbeatEventListener(Environment e) {
        this.env = e;
        // Environment.getProperty returns null when spring.application.name is unset, and in that
        // case null is what reaches DynamicRouteUtil as the gateway's own id.
        this.providerId = env.getProperty("spring.application.name");
        this.socketProviderId = env.getProperty("com.lc.ibps.socket.provider.id", "ibps-platform-provider");

        // The list is split on commas exactly as written, with no trimming. The default gives
        // ["consul", "eureka"], while a setting of "consul, eureka" would give "consul" and "
        // eureka" with a leading space.
        this.excludes.addAll(Arrays.asList(env.getProperty("discovery.client.excludes", "consul,eureka").split(",")));
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * Runs on every heartbeat, so the route utilities are called again each time. The two checks
     * are independent: with both flags on, the socket step always runs before the dynamic step.
     */
    @Override
    public void onApplicationEvent(HeartbeatEvent e) {
        //配置了动态socket路由才需要添加
        if (dynamicSocketRouteEnabled) {
            SocketRouteUtil.addSocketRouter(discoveryClient, socketProviderId, routeDefinitionWriter, publisher, this, properties, dynamicSocketRouteExceptionEnabled);
        }

        //配置了动态路由才需要添加
        if (dynamicRouteEnabled) {
            DynamicRouteUtil.addDynamicRouter(discoveryClient, excludes, providerId, routeDefinitionWriter, publisher, this, properties, dynamicRouteExceptionEnabled);
        }
    }


}
