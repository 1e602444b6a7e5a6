/*
 * Callback for one parsed message of type T, run on the thread that called
 * MessageDispatcher.onMessage.
 */
package com.torlelin.cloud.v2.screen;

public interface MessageListener<T extends AbstractMessage> {

	void onMessage(T message);

}
