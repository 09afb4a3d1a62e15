/*
 * Tests routes the gateway builds from discovery. Three loopback backends are registered as simple
 * discovery instances, and each test publishes HeartbeatEvents, then inspects the RouteLocator or
 * calls through the gateway. The demo backend answers the dynamic-route query with a path once
 * demoReady is set, broken answers non-JSON, and socket returns a WebSocket route whose health
 * endpoint reports the shared health value. Tests run in declared order because static state and
 * the stopped socket server carry from one test to the next.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"eureka.client.enabled=false",
		"secret.inner-secret-value=inner-secret",
		"com.lc.ibps.socket.provider.id=socket-provider" })
class RegistryRoutesTest {
	private static final String DYNAMIC = "/gateway/dynamic/route";

	// These are static and volatile because the backends' handler threads read them while the test
	// thread changes them.
	private static volatile boolean demoReady;
	private static volatile String health = "UP";
	// Incremented for each event, so successive heartbeats carry distinct values.
	private static long beat;

	private static final Backend demo = new Backend()
			.answer(DYNAMIC, () -> demoReady ? "{\"data\":\"/demo\"}" : "{}")
			.answer("/hello", () -> "hello");
	private static final Backend broken = new Backend().answer(DYNAMIC, () -> "not json");
	private static final Backend socket = new Backend();
	static {
		// Built in a static block because the answer embeds socket's own port and URL, which exist
		// only once its server has started.
		socket.answer("/socket/ws/url/local", () -> "{\"data\":\"/ws-demo\",\"variables\":{\"id\":\"ws-demo\",\"uri\":\"ws://127.0.0.1:"
				+ socket.server.getAddress().getPort() + "\",\"healthUri\":\"" + socket.url() + "/health\"}}")
				.answer("/health", () -> "{\"status\":\"" + health + "\"}");
	}

	// Supplies each backend's chosen port before the context starts; the socket-provider id
	// matches the one set in the properties above.
	@DynamicPropertySource
	static void instances(DynamicPropertyRegistry registry) {
		registry.add("spring.cloud.discovery.client.simple.instances.demo[0].uri", demo::url);
		registry.add("spring.cloud.discovery.client.simple.instances.broken[0].uri", broken::url);
		registry.add("spring.cloud.discovery.client.simple.instances.socket-provider[0].uri", socket::url);
	}

	@Autowired
	private WebTestClient client;
	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private RouteLocator routeLocator;

	private void heartbeat() {
		publisher.publishEvent(new HeartbeatEvent(this, ++beat));
	}

	private List<String> routeIds() {
		return routeLocator.getRoutes().map(Route::getId).collectList().block();
	}

	@Test
	@Order(1)
	void socketRouteLivesWhileItsHealthIsUp() {
		// Before demoReady is set, demo answers {}, so only the socket route should exist.
		heartbeat();
		assertTrue(routeIds().contains("ws-demo"));
		assertFalse(routeIds().contains("demo"));

		// Changing both values before one heartbeat checks that a single event updates both kinds
		// of route.
		health = "DOWN";
		demoReady = true;
		heartbeat();
		assertFalse(routeIds().contains("ws-demo"));
		// the same heartbeat went on to the dynamic routes
		assertTrue(routeIds().contains("demo"));

		health = "UP";
		heartbeat();
		assertTrue(routeIds().contains("ws-demo"));
		// Once the socket server is stopped, its health check can no longer answer, and the route
		// is expected to go as it did for DOWN.
		socket.server.stop(0);
		heartbeat();
		assertFalse(routeIds().contains("ws-demo"));
	}

	@Test
	@Order(2)
	void dynamicRouteFromEachInstance() {
		demoReady = true;
		// Four more heartbeats give the broken instance more chances than the three tries it is
		// expected to get, so the count below shows that it is then skipped.
		for (int i = 0; i < 4; i++) {
			heartbeat();
		}
		// Shows that the gateway sent the inner secret from the test properties when it queried
		// the demo instance.
		assertEquals("inner-secret", demo.lastHeaders.getFirst("X-Authorization-inner"));
		client.get().uri("/demo/hello").header("X-Authorization-access-token", "t").exchange()
				.expectStatus().isOk()
				.expectBody(String.class).isEqualTo("hello");
		assertEquals("/hello", demo.lastPath);
		// an unreadable answer is asked on three heartbeats, then skipped
		assertEquals(3, broken.hits(DYNAMIC));
	}

	@Test
	@Order(3)
	void monitorListsNameTheRoutes() {
		demoReady = true;
		heartbeat();
		// Each pair is a monitor list path and the page URL expected for demo, which is the route
		// prefix /demo followed by the page.
		String[][] lists = { { "/druid-resources", "/demo/druid/index.html" }, { "/druid-monitor-resources", "/demo/druid.html" },
				{ "/hikari-monitor-resources", "/demo/hikari.html" }, { "/jvm-monitor-resources", "/demo/jvm-ui.html" } };
		for (String[] list : lists) {
			client.get().uri(list[0]).exchange()
					.expectStatus().isOk()
					.expectBody().jsonPath("$[?(@.name=='demo')].url").isEqualTo(list[1]);
		}
		// The gateway's own entry keeps its URL without a prefix.
		client.get().uri("/jvm-monitor-resources").exchange()
				.expectBody().jsonPath("$[?(@.name=='ibps-gateway')].url").isEqualTo("/jvm-ui.html");
	}
}
