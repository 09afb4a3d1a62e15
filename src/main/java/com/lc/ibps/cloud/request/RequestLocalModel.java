package com.lc.ibps.cloud.request;

/**
 * <pre>
 * 描述：请求信息
 * </pre>
 */
public class RequestLocalModel {
	private String ip;

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
}
