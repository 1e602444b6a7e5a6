/*
 * A progress callback in which implementations supply beginTask and worked. The defaults give a
 * no-op monitor for subtasks, an empty done, a never-cancelled state and a cancelable flag of
 * true, while getNoopInstance returns the shared no-op enum.
 */
package com.torlelin.cloud.v2;

public interface ProgressMonitor {
	static ProgressMonitor getNoopInstance() {
		return NoopProgressMonitor.INSTANCE;
	}

	public interface Task {		
		String name();
	}

	default ProgressMonitor subTask(Task task) {
		return NoopProgressMonitor.INSTANCE;
	}
	
	void beginTask(int totalWork);
	void worked(int work);
	
	default void done() {
		
	}
	
	default boolean isCanceled() {
		return false;
	}
	
	default boolean isCancelable() {
		return true;
	}

}
