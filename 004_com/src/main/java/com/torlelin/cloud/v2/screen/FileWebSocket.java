/*
 * Jetty websocket endpoint that adds nothing to WebSocketCommon beyond the annotation and passes
 * the close listener to it.
 */
package com.torlelin.cloud.v2.screen;

import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class FileWebSocket extends WebSocketCommon {

  public FileWebSocket(CloseListener2 closeListener) {
    super(closeListener);
  }
  
}
