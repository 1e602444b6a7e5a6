package com.torlelin.cloud.v2.screen;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Notified once a channel closes, with the channel that closed.
 */
public interface WebSocketListener {

	void onClose(Session session, int statusCode, String reason, WebSocketCommon webSocketCommon);
}
