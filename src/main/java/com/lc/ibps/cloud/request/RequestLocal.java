/*
 * Holds a request model per thread; call remove after each request so pooled threads keep no stale
 * value.
 */
package com.lc.ibps.cloud.request;

/**
 * <pre>
 * 描述：当前线程的请求信息
 * </pre>
 */
public class RequestLocal {
	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

	public static void setCurrent(RequestLocalModel current) {
		CURRENT.set(current);
	}

	public static void remove() {
		CURRENT.remove();
	}
}
