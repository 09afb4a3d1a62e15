/*
 * Keeps the Spring ApplicationContext in a static field when the container hands it to this
 * component, so static code can look up beans and environment properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述：持有运行中的Spring上下文
 * </pre>
 */
@Component
public class EnvUtil implements ApplicationContextAware {
	/**
	 * This is null until Spring has created the bean, so getBean and getProtocol throw
	 * NullPointerException if called earlier.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	/**
	 * server.ssl.enabled时为https://，否则http://
	 */
	public static String getProtocol() {
		boolean ssl = context.getEnvironment().getProperty("server.ssl.enabled", Boolean.class, false);
		return ssl ? "https://" : "http://";
	}
}
