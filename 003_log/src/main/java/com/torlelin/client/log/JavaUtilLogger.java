/*
 * Forwards messages to a java.util.logging Logger, looked up by class name or supplied directly,
 * after mapping this package's levels to its levels.
 */
package com.torlelin.client.log;

import java.util.logging.Logger;

public class JavaUtilLogger implements ILogger {
	
	private final Logger logger;

	public JavaUtilLogger(Class<?> clazz) {
		this.logger = Logger.getLogger(clazz.getName());
	}

	public JavaUtilLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void log(Level level, Object msg, Throwable throwable) {
		java.util.logging.Level javaLevel;
		// ALL and DEBUG share FINE; ERROR, FATAL and any other level share SEVERE.
		switch (level) {
		case ALL:
		case DEBUG:
			javaLevel = java.util.logging.Level.FINE;
			break;
		case INFO:
			javaLevel = java.util.logging.Level.INFO;
			break;
		case WARN:
			javaLevel = java.util.logging.Level.WARNING;
			break;
		case ERROR:
		case FATAL:
		default:
			javaLevel = java.util.logging.Level.SEVERE;
			break;
		}

		// Checking first avoids calling toString on filtered messages.
		if (!logger.isLoggable(javaLevel)) {
			return;
		}

		logger.log(javaLevel, msg != null ? msg.toString() : null, throwable);
	}
}
