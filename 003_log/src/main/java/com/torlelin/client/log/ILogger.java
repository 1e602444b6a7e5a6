package com.torlelin.client.log;

public interface ILogger {

	/**
	 * throwable may be null; the tests pass null when there is no cause.
	 */
	void log(Level level, Object msg, Throwable throwable);
}
