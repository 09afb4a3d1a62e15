package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("secret")
public class SecrectConfig {
	/**
	 * Bound from secret.*. In the tests, the gateway value reaches backends in
	 * X-Authorization-gateway and the inner value in X-Authorization-inner. A matching
	 * X-Authorization-anonymous header passes without a token.
	 */
	private String anonymousSecretValue = "";
	private String gatewaySecretValue = "";
	private String innerSecretValue = "";

	/**
	 * @return the anonymousSecretValue
	 */
	public String getAnonymousSecretValue() {
		return anonymousSecretValue;
	}

	/**
	 * @param anonymousSecretValue the anonymousSecretValue to set
	 */
	public void setAnonymousSecretValue(String anonymousSecretValue) {
		this.anonymousSecretValue = anonymousSecretValue;
	}

	/**
	 * @return the gatewaySecretValue
	 */
	public String getGatewaySecretValue() {
		return gatewaySecretValue;
	}

	/**
	 * @param gatewaySecretValue the gatewaySecretValue to set
	 */
	public void setGatewaySecretValue(String gatewaySecretValue) {
		this.gatewaySecretValue = gatewaySecretValue;
	}

	/**
	 * @return the innerSecretValue
	 */
	public String getInnerSecretValue() {
		return innerSecretValue;
	}

	/**
	 * @param innerSecretValue the innerSecretValue to set
	 */
	public void setInnerSecretValue(String innerSecretValue) {
		this.innerSecretValue = innerSecretValue;
	}

}
