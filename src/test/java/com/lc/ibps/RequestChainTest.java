package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.api.base.constants.StateEnum;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.netty.http.client.HttpClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"eureka.client.enabled=false",
		"secret.gateway-secret-value=gateway-secret",
		"secret.anonymous-secret-value=anonymous-secret",
		"authorization.ignore-urls=/demo/open/**",
		"ip.blocklist=127.0.0.2,127.0.0.3",
		"ip.allowlist=127.0.0.3",
		"redis-rate-limiter.replenish-rate=1",
		"redis-rate-limiter.burst-capacity=10" })
class RequestChainTest {
	private static final String TOKEN = "X-Authorization-access-token";

	// Registered at /, so every routed path reaches this handler and is counted under "/".
	private static final Backend backend = new Backend().answer("/", () -> "backend");

	@DynamicPropertySource
	static void route(DynamicPropertyRegistry registry) {
		registry.add("spring.cloud.gateway.routes[0].id", () -> "demo");
		registry.add("spring.cloud.gateway.routes[0].predicates[0]", () -> "Path=/demo/**");
		registry.add("spring.cloud.gateway.routes[0].uri", backend::url);
	}

	@Autowired
	private WebTestClient client;

	@LocalServerPort
	private int port;

	/** a client whose connections come from the given loopback address */
	private WebTestClient from(String address) {
		// Binding the local side to another loopback address gives this client its own source IP;
		// port 0 lets the OS choose the port.
		HttpClient httpClient = HttpClient.create().bindAddress(() -> new InetSocketAddress(address, 0));
		return WebTestClient.bindToServer(new ReactorClientHttpConnector(httpClient))
				.baseUrl("http://127.0.0.1:" + port).build();
	}

	@Test
	void proxiesWithAuthorizationHeaders() {
		// The forged X-Forwarded-For must not replace the connection address, which the backend is
		// expected to see in the client header.
		from("127.0.0.4").get().uri("/demo/hello").header("X-Forwarded-For", "10.0.3.1").header(TOKEN, "t").exchange()
				.expectStatus().isOk()
				.expectBody(String.class).isEqualTo("backend");
		assertEquals("/demo/hello", backend.lastPath);
		assertEquals("gateway-secret", backend.lastHeaders.getFirst("X-Authorization-gateway"));
		assertEquals("127.0.0.4", backend.lastHeaders.getFirst("X-Authorization-client"));
		assertEquals("get", backend.lastHeaders.getFirst("X-Authorization-method"));
		assertEquals("/demo", backend.lastHeaders.getFirst("X-Authorization-api-prefix"));
	}

	@Test
	void refusesBlockedIpUnlessAllowed() {
		// Comparing hit counts before and after shows that a blocked request never reaches the
		// backend.
		int before = backend.hits("/");
		from("127.0.0.2").get().uri("/demo/ip").header(TOKEN, "t").exchange()
				.expectStatus().isUnauthorized()
				.expectBody()
				.jsonPath("$.state").isEqualTo(StateEnum.ILLEGAL_IP.getCode())
				.jsonPath("$.cause").isEqualTo("IpAddr is forbidden!");
		assertEquals(before, backend.hits("/"));
		from("127.0.0.3").get().uri("/demo/ip").header(TOKEN, "t").exchange()
				.expectStatus().isOk();
	}

	@Test
	void asksForAccessToken() {
		client.get().uri("/demo/token").exchange()
				.expectStatus().isUnauthorized()
				.expectBody()
				.jsonPath("$.state").isEqualTo(StateEnum.ILLEGAL_TOKEN.getCode())
				.jsonPath("$.cause").isEqualTo("access token is not correct!");
		// Each of these is accepted: the token under the underscore header name, under the hyphen
		// header, as the access_token query parameter, on a path matching an ignored URL pattern,
		// or with the right anonymous secret header.
		client.get().uri("/demo/token").header("X-Authorization-access_token", "t").exchange().expectStatus().isOk();
		client.get().uri("/demo/token").header(TOKEN, "t").exchange().expectStatus().isOk();
		client.get().uri("/demo/token?access_token=t").exchange().expectStatus().isOk();
		client.get().uri("/demo/open/token").exchange().expectStatus().isOk();
		client.get().uri("/demo/token").header("X-Authorization-anonymous", "anonymous-secret").exchange().expectStatus().isOk();
		// A wrong anonymous secret is refused, just like a missing token.
		client.get().uri("/demo/token").header("X-Authorization-anonymous", "wrong").exchange().expectStatus().isUnauthorized();
	}

	@Test
	void answersCorsPreflight() {
		// The preflight is expected to echo the requesting origin and to leave out the credentials
		// header.
		client.options().uri("/demo/cors")
				.header("Origin", "http://app.example")
				.header("Access-Control-Request-Method", "GET")
				.exchange()
				.expectStatus().isOk()
				.expectHeader().valueEquals("Access-Control-Allow-Origin", "http://app.example")
				.expectHeader().doesNotExist("Access-Control-Allow-Credentials");
	}

	@Test
	void limitsRatePerClientAddress() {
		WebTestClient limited = from("127.0.0.5");
		HttpStatus status = HttpStatus.OK;
		// The loop stops at the first 429. 30 requests are more than the burst of 10 plus the one
		// token a second that is added back.
		for (int i = 0; i < 30 && status != HttpStatus.TOO_MANY_REQUESTS; i++) {
			status = limited.get().uri("/demo/rate").header(TOKEN, "t")
					.exchange().returnResult(String.class).getStatus();
		}
		assertEquals(HttpStatus.TOO_MANY_REQUESTS, status);
		// A fresh address still gets through, which shows that the limit is kept per client IP.
		from("127.0.0.6").get().uri("/demo/rate").header(TOKEN, "t").exchange()
				.expectStatus().isOk();
	}
}
