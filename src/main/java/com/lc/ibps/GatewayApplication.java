/*
 * Starts the gateway service through IbpsApplication.run. Service discovery, Feign clients and
 * Hystrix are switched on. The JDBC data source, JPA and transaction-manager auto-configuration
 * are excluded, so the gateway starts without a database. A startup failure is logged, not
 * rethrown, and the runner hooks add nothing to the base class.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Lazy;

@EnableDiscoveryClient
@EnableFeignClients
@EnableHystrix
@SpringBootApplication
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
public class GatewayApplication extends AbstractCommandLineRunner {
	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);

	// @Lazy injects a proxy here, so the route properties bean is looked up on first use rather
	// than when this class is built.
	@Resource
	@Lazy
	private GatewayProperties properties;

	public static void main(String[] args) throws IOException {
		try {
			// Any exception from startup is caught and logged, and main then returns normally
			// instead of propagating it.
			IbpsApplication.run(GatewayApplication.class, args);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void run(String... args) throws Exception {
		// Delegates entirely to the base runner's startup behaviour.
		super.run(args);

	}

	// Left empty, so this class adds no initialisation or extension steps of its own.
	protected void init() {
	}

	protected void ext(){

	}
	
}
