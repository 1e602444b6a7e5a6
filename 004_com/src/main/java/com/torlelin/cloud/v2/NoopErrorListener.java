/*
 * A single-instance error listener that ignores every reported error.
 */
package com.torlelin.cloud.v2;

public enum NoopErrorListener implements CloudErrorListener {
	INSTANCE;
	
	@Override
	public void errorOccurred(Cloud cloud, Exception ex) {}
}
