package com.torlelin.cloud.v2.recorder;

/**
 *
 * This interface should be implemented by classes that want to listen to
 * updates from the recording
 */
public interface UpdateListener {

	/**
	 * This method will be called whenever a new update is available
	 */
	void onUpdate();

}
