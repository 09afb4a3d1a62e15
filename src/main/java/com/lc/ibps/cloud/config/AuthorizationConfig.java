package com.lc.ibps.cloud.config;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;

@Configuration
@ConfigurationProperties("authorization")
public class AuthorizationConfig {
	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	/**
	 * Bound from authorization.*. Both checks are on unless a property turns them off.
	 */
	private boolean enable = true;
	private boolean accessTokenFilterEnable = true;
	private Set<String> ignoreUrls = new HashSet<String>(16);

	/**
	 * @param uri the request path
	 * @return whether the uri matches one of the ignoreUrls (Ant patterns)
	 */
	public boolean isIgnoreUrl(String uri) {
		// An empty set matches no uri, so no url skips the checks.
		return ignoreUrls.stream().anyMatch(pattern -> MATCHER.match(pattern, uri));
	}

	/**
	 * @return the enable
	 */
	public boolean isEnable() {
		return enable;
	}

	/**
	 * @param enable the enable to set
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return the accessTokenFilterEnable
	 */
	public boolean isAccessTokenFilterEnable() {
		return accessTokenFilterEnable;
	}

	/**
	 * @param accessTokenFilterEnable the accessTokenFilterEnable to set
	 */
	public void setAccessTokenFilterEnable(boolean accessTokenFilterEnable) {
		this.accessTokenFilterEnable = accessTokenFilterEnable;
	}

	/**
	 * @return the ignoreUrls
	 */
	public Set<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	/**
	 * @param ignoreUrls the ignoreUrls to set
	 */
	public void setIgnoreUrls(Set<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

}
