package com.lc.ibps.cloud.entity;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * <pre>
 * 描述：接口返回结果，toString为其JSON
 * </pre>
 */
public class APIResult<T> {
	private int state;
	private String cause;

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the cause
	 */
	public String getCause() {
		return cause;
	}

	/**
	 * @param cause the cause to set
	 */
	public void setCause(String cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		// Serialises through the getters, so the JSON holds state and cause. A serialisation
		// failure surfaces as IllegalArgumentException.
		return JacksonUtil.toJsonString(this);
	}
}
