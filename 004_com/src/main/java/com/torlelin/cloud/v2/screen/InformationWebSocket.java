/*
 * Jetty endpoint for text messages. Each message refreshes the shared last-message timestamp and
 * is handed to the dispatcher for parsing and delivery. Pong frames also refresh the timestamp, so
 * replies to pings count as activity for anything that reads it.
 */
package com.torlelin.cloud.v2.screen;

import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;

/**
 * 5 * 1024 * 1024 allows text messages of up to 5,242,880 characters.
 */
@WebSocket(maxTextMessageSize = 5 * 1024 * 1024)
public class InformationWebSocket extends WebSocketCommon {

  private final MessageDispatcher dispatcher;

  public InformationWebSocket(CloseListener2 closeListener,
      MessageDispatcher dispatcher) {
    super(closeListener);
    this.dispatcher = dispatcher;
  }

  @OnWebSocketMessage
  public void onMessage(String msg) {
    if (DEBUG) System.out.printf("Got msg info: %s%n", msg);
    // Stamped before dispatch, so a message that fails to parse still counts as activity.
    lastMessageTimestamp.set(System.currentTimeMillis());
    dispatcher.onMessage(msg);
  }

  @OnWebSocketFrame
  public void onFrame(Frame frame) {
    if (frame.getType() == Frame.Type.PONG) {
      lastMessageTimestamp.set(System.currentTimeMillis());
    }
  }

}
