/*
 * Runs once Spring Boot has started the application, calling init and then ext; subclasses supply
 * both steps.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.CommandLineRunner;

/**
 * <pre>
 * 描述：应用启动后执行初始化(init)及扩展(ext)
 * </pre>
 */
public abstract class AbstractCommandLineRunner implements CommandLineRunner {

	@Override
	public void run(String... args) throws Exception {
		init();
		ext();
	}

	protected abstract void init();

	protected abstract void ext();
}
