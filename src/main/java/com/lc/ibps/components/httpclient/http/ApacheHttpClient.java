/*
 * Sends GET requests through one shared HttpClient. It builds the query from a parameter map,
 * applies per-call timeouts and optional headers, and returns the body as UTF-8 text. URL syntax
 * and I/O failures are logged at warn level and return null, so a null result means either no
 * entity or an error.
 */
package com.lc.ibps.components.httpclient.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：Apache HttpClient请求工具类
 * </pre>
 */
public class ApacheHttpClient {
	private static final Logger logger = LoggerFactory.getLogger(ApacheHttpClient.class);

	private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 5;
	private static final int DEFAULT_READ_TIMEOUT_SECONDS = 10;

	/**
	 * Created once and shared by every call; this class never closes it.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

	/**
	 * GET请求，返回响应内容；null参数取默认值，IO失败返回null
	 */
	public static String doGet(String url, Map<String, Object> params, Integer connectTimeoutSeconds, Integer readTimeoutSeconds, Header[] headers) {
		// Timeouts are given in seconds and multiplied by 1000 below. With null for both, connect
		// is 5000 ms and read is 10000 ms.
		int connectTimeout = connectTimeoutSeconds == null ? DEFAULT_CONNECT_TIMEOUT_SECONDS : connectTimeoutSeconds;
		int readTimeout = readTimeoutSeconds == null ? DEFAULT_READ_TIMEOUT_SECONDS : readTimeoutSeconds;
		// The connect value also limits the wait for a pooled connection.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout * 1000)
				.setConnectionRequestTimeout(connectTimeout * 1000)
				.setSocketTimeout(readTimeout * 1000)
				.build();
		try {
			URIBuilder uriBuilder = new URIBuilder(url);
			if (params != null) {
				// String.valueOf sends a null value as the text "null". URIBuilder encodes each
				// pair and appends it after any query already in url.
				params.forEach((name, value) -> uriBuilder.addParameter(name, String.valueOf(value)));
			}
			HttpGet get = new HttpGet(uriBuilder.build());
			get.setConfig(config);
			if (headers != null) {
				get.setHeaders(headers);
			}
			// try-with-resources closes the response, which releases its connection back to the
			// shared client.
			try (CloseableHttpResponse response = CLIENT.execute(get)) {
				// The status code is not checked, so an error page comes back as ordinary text.
				return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (IOException | URISyntaxException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("GET {} failed: {}", url, e.getMessage());
			}
			return null;
		}
	}
}
