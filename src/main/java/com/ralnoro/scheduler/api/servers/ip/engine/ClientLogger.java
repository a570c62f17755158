/*
 * Wraps a named java.util.logging Logger. The Throwable form logs the throwable's text as the
 * message and attaches the throwable itself, so handlers also get its stack trace.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduler's log, over java.util.logging.
 */
public class ClientLogger {
	private final Logger mLogger;

	public ClientLogger(String name) {
		mLogger = Logger.getLogger(name);
	}

	public void logMessage(Level level, String message) {
		mLogger.log(level, message);
	}

	public void logMessage(Level level, Throwable t) {
		mLogger.log(level, String.valueOf(t), t);
	}
}
