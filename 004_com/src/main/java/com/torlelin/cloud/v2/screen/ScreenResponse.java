/*
 * JSON header sent before each binary screen frame, holding the frame config and a timestamp that
 * stays -1 when absent.
 */
package com.torlelin.cloud.v2.screen;

public class ScreenResponse {

	private ScreenConfig config;
	private long timestamp = -1;

	public long getTimestamp() {
		return timestamp;
	}

	public ScreenConfig getConfig() {
		return config;
	}

	@Override
	public String toString() {
		return "ScreenResponse [timestamp=" + timestamp + ", config=" + config + "]";
	}

}
