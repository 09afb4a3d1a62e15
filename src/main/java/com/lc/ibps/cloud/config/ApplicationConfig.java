/*
 * Binds the application.ribbon-proxy setting from Spring configuration into a bean that other
 * components can read.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("application")
public class ApplicationConfig {
	/**
	 * Stays false unless the configuration sets it.
	 */
	private boolean ribbonProxy = false;

	/**
	 * @return the ribbonProxy
	 */
	public boolean isRibbonProxy() {
		return ribbonProxy;
	}

	/**
	 * @param ribbonProxy the ribbonProxy to set
	 */
	public void setRibbonProxy(boolean ribbonProxy) {
		this.ribbonProxy = ribbonProxy;
	}

}
