package com.lc.ibps.cloud.config;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("ip")
public class IpConfig {
	private Set<String> blocklist = new HashSet<String>(16);
	private Set<String> allowlist = new HashSet<String>(16);

	/**
	 * @param ip the client ip
	 * @return whether the ip is in the allowlist
	 */
	public boolean isAllow(String ip) {
		// Matching is by exact string only, with no ranges or masks. The request chain test
		// expects an allowed address to pass even when it is also blocklisted.
		return allowlist.contains(ip);
	}

	/**
	 * @param ip the client ip
	 * @return whether the ip is in the blocklist
	 */
	public boolean isBlock(String ip) {
		return blocklist.contains(ip);
	}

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

}
