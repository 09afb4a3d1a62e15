package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("redis-rate-limiter")
public class RedisRateLimiterConfig {
	/**
	 * Bound from redis-rate-limiter.*. The request chain test sets rate 1 and burst 10 so that a
	 * short loop reaches the limit.
	 */
	private int replenishRate = 10;
	private int burstCapacity = 20;

	/**
	 * @return the replenishRate
	 */
	public int getReplenishRate() {
		return replenishRate;
	}

	/**
	 * @param replenishRate the replenishRate to set
	 */
	public void setReplenishRate(int replenishRate) {
		this.replenishRate = replenishRate;
	}

	/**
	 * @return the burstCapacity
	 */
	public int getBurstCapacity() {
		return burstCapacity;
	}

	/**
	 * @param burstCapacity the burstCapacity to set
	 */
	public void setBurstCapacity(int burstCapacity) {
		this.burstCapacity = burstCapacity;
	}

}
