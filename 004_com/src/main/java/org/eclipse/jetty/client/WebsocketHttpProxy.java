package org.eclipse.jetty.client;

/**
 * The HTTP proxy of the websocket client.
 */
public class WebsocketHttpProxy extends HttpProxy {

    public WebsocketHttpProxy(String host, int port) {
        super(host, port);
    }
}
