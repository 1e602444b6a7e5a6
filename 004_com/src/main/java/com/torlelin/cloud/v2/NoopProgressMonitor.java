/*
 * A single-instance progress monitor that cannot be cancelled and ignores every begin and work
 * call.
 */
package com.torlelin.cloud.v2;

enum NoopProgressMonitor implements ProgressMonitor {
	INSTANCE;
	@Override
	public boolean isCancelable() {
		return false;
	}
	@Override
	public void beginTask(int totalWork) {
	}
	@Override
	public void worked(int work) {
	}
}
