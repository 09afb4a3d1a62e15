/*
 * Starts a Spring Boot application from the given primary configuration class and arguments and
 * returns the running context.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <pre>
 * 描述：平台应用启动入口
 * </pre>
 */
public class IbpsApplication {

	public static ConfigurableApplicationContext run(Class<?> primarySource, String... args) {
		return SpringApplication.run(primarySource, args);
	}
}
