package com.lc.ibps.api.base.constants;

/**
 * <pre>
 * 描述：接口返回状态码
 * </pre>
 */
public enum StateEnum {
	/**
	 * These codes reach clients as the state field of a refused request's JSON body.
	 */
	ILLEGAL_TOKEN(6020101),
	ILLEGAL_IP(6020102);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
