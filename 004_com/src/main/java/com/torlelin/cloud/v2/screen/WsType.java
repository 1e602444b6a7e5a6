package com.torlelin.cloud.v2.screen;

/**
 * The path string names the endpoint each channel connects to.
 */
public enum WsType {
	SCREEN("screen"), FILE("file"), COMMAND("command"), INFORMATION("information");

	final String path;

	private WsType(String path) {
		this.path = path;
	}
}
