/*
 * Jetty WebSocket endpoint for the command channel, which DeviceConnection uses to send commands;
 * incoming text is only printed when the inherited DEBUG flag is on.
 */
package com.torlelin.cloud.v2.screen;

import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class CommandsWebSocket extends WebSocketCommon {
    public CommandsWebSocket(CloseListener2 closeListener) {
        super(closeListener);
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {
        if (DEBUG) {
            System.out.printf("Got msg commands: %s%n", msg);
        }
    }
}
