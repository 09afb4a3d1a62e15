/*
 * Boots the gateway on a random port with Eureka off and checks that its JVM monitoring list names
 * the gateway itself.
 */
package com.lc.ibps;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eureka.client.enabled=false")
class GatewayApplicationTest {

	@Autowired
	private WebTestClient client;

	@Test
	void startsAndListsItselfForJvmMonitoring() {
		// Only the first entry of the list is checked.
		client.get().uri("/jvm-monitor-resources").exchange()
				.expectStatus().isOk()
				.expectBody()
				.jsonPath("$[0].name").isEqualTo("ibps-gateway")
				.jsonPath("$[0].url").isEqualTo("/jvm-ui.html");
	}
}
