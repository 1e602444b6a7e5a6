package com.torlelin.client.log;

/**
 * Log levels from the most verbose to the most severe; loggers rely on this declaration order.
 */
public enum Level {
	/**
	 * The test maps ALL to java.util.logging FINE, the same as DEBUG.
	 */
	ALL,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	FATAL
}
