/*
 * Prints messages at or above a threshold fixed at construction, prefixed with date and thread
 * name: debug and info to standard output, warnings and errors to standard error.
 */
package com.torlelin.client.log;

import java.util.Date;

public class ConsoleLogger implements ILogger {

	private final Level loggerLevel;

	public ConsoleLogger(Level loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	@Override
	public void log(Level level, Object msg, Throwable throwable) {
		// A null level skips the threshold check and the prefix.
		if (level == null) {
			System.err.println("Message logged with null Level: " + msg);
			return;
		}

		// Enum order decides: levels declared at or after the threshold pass.
		if (level.compareTo(loggerLevel) >= 0) {
			Date date = new Date();
			switch (level) {
			case ALL:
			case DEBUG:
			case INFO:
				System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
				if (throwable != null) {
					throwable.printStackTrace(System.out);
				}
				break;
			case ERROR:
			case FATAL:
			case WARN:
				System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
				if (throwable != null) {
					throwable.printStackTrace(System.err);
				}
				break;
			}
		}
	}

}
