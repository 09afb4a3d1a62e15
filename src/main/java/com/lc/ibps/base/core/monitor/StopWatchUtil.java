/*
 * Times named operations across calls. initAndStart creates and starts a Spring StopWatch and
 * stores it, with a log level, under a name in a shared concurrent map. stopAndPrint takes it back
 * out by that name, stops it and logs the elapsed time at the stored level.
 */
package com.lc.ibps.base.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * <pre>
 * 描述：按名称计时，停止时按其日志级别输出耗时
 * </pre>
 */
public class StopWatchUtil {
	private static final Logger logger = LoggerFactory.getLogger(StopWatchUtil.class);

	/**
	 * Keyed by name, not by the StopWatch id. Starting again under a name already present replaces
	 * the earlier watch, which is then never stopped or logged.
	 */
	private static final Map<String, Watch> WATCHES = new ConcurrentHashMap<>();

	public static void initAndStart(String id, Level level, String name, String description) {
		StopWatch stopWatch = new StopWatch(id);
		stopWatch.start(description);
		WATCHES.put(name, new Watch(level, stopWatch));
	}

	public static void stopAndPrint(String name) {
		// Removing instead of reading means each start prints at most once. An unknown or already
		// printed name returns without logging.
		Watch watch = WATCHES.remove(name);
		if (watch == null) {
			return;
		}
		StopWatch stopWatch = watch.stopWatch;
		stopWatch.stop();
		String format = "{} [{}] {} took {} ms.";
		Object[] args = { name, stopWatch.getId(), stopWatch.getLastTaskName(), stopWatch.getTotalTimeMillis() };
		// TRACE falls to the default branch. For example, name "load", id "svc" and description
		// "query" running 12 ms log "load [svc] query took 12 ms."
		switch (watch.level) {
		case ERROR:
			if (logger.isErrorEnabled()) {
				logger.error(format, args);
			}
			break;
		case WARN:
			if (logger.isWarnEnabled()) {
				logger.warn(format, args);
			}
			break;
		case INFO:
			if (logger.isInfoEnabled()) {
				logger.info(format, args);
			}
			break;
		case DEBUG:
			if (logger.isDebugEnabled()) {
				logger.debug(format, args);
			}
			break;
		default:
			if (logger.isTraceEnabled()) {
				logger.trace(format, args);
			}
		}
	}

	private static class Watch {
		private final Level level;
		private final StopWatch stopWatch;

		Watch(Level level, StopWatch stopWatch) {
			this.level = level;
			this.stopWatch = stopWatch;
		}
	}
}
