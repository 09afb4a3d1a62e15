package com.lc.ibps.cloud.config;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from properties under the "domain" prefix, for example domain.blocklist, domain.allowlist
 * or domain.maximum-size.
 */
@Configuration
@ConfigurationProperties("domain")
public class DomainConfig {
	/**
	 * Both sets start empty. Setting either one replaces the whole set; values are not merged into
	 * these defaults.
	 */
	private Set<String> blocklist = new HashSet<String>(16);
	private Set<String> allowlist = new HashSet<String>(16);

	/**
	 * Defaults that apply when the properties are unset: cache name "domain.config", maximum size
	 * 100, duration 30.
	 */
	private String cacheName = "domain.config";
	private long maximumSize = 100;
	private long duration = 30;

	/**
	 * @return the blocklist
	 */
	public Set<String> getBlocklist() {
		return blocklist;
	}

	/**
	 * @param blocklist the blocklist to set
	 */
	public void setBlocklist(Set<String> blocklist) {
		this.blocklist = blocklist;
	}

	/**
	 * @return the allowlist
	 */
	public Set<String> getAllowlist() {
		return allowlist;
	}

	/**
	 * @param allowlist the allowlist to set
	 */
	public void setAllowlist(Set<String> allowlist) {
		this.allowlist = allowlist;
	}

	/**
	 * @return the cacheName
	 */
	public String getCacheName() {
		return cacheName;
	}

	/**
	 * @param cacheName the cacheName to set
	 */
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	/**
	 * @return the maximumSize
	 */
	public long getMaximumSize() {
		return maximumSize;
	}

	/**
	 * @param maximumSize the maximumSize to set
	 */
	public void setMaximumSize(long maximumSize) {
		this.maximumSize = maximumSize;
	}

	/**
	 * @return the duration
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

}
