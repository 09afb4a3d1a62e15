/*
 * Starts a small JDK HttpServer on a free loopback port when constructed. answer registers a path
 * whose handler records the request path and headers and a hit count for that context, then
 * replies 200 with the supplier's body. Tests read lastPath, lastHeaders, hits and url afterwards.
 */
package com.lc.ibps;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A platform service played on loopback: answers each path with a body and records what it received.
 */
class Backend {
	final HttpServer server;
	final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	volatile String lastPath;
	volatile Headers lastHeaders;

	Backend() {
		try {
			// Port 0 lets the OS choose a free port, and url reads back the port it chose.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.start();
	}

	Backend answer(String path, Supplier<String> body) {
		server.createContext(path, exchange -> {
			lastPath = exchange.getRequestURI().getPath();
			lastHeaders = exchange.getRequestHeaders();
			// Counted under the registered context path, not the request path, because a context
			// also serves its subpaths.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return this;
	}

	int hits(String path) {
		// A path never hit reads as 0 and adds no entry.
		return hits.getOrDefault(path, new AtomicInteger()).get();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
