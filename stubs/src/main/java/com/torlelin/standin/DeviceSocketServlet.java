// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Stand-in cloud: the device page "/device/{key}/" and its four websockets
 * "/device/{key}/{screen|command|information|file}?token=...".
 */
class DeviceSocketServlet extends WebSocketServlet {
    private static final long serialVersionUID = 1L;

    private final CloudState state;

    DeviceSocketServlet(CloudState state) {
        this.state = state;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.getPolicy().setMaxBinaryMessageSize(1024 * 1024);
        factory.getPolicy().setMaxTextMessageSize(1024 * 1024);
        factory.setCreator((req, resp) -> {
            String[] path = req.getRequestPath().split("/");
            DeviceSession session;
            synchronized (state) {
                session = path.length == 4 ? state.sessions.get(path[2]) : null;
            }
            String token = req.getHttpServletRequest().getParameter("token");
            if (session == null || !session.token.equals(token)) {
                try {
                    resp.sendForbidden("Invalid token");
                } catch (IOException e) {
                    // the client is gone
                }
                return null;
            }
            return session.new Channel(path[3]);
        });
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        resp.getWriter().write("Device page of " + req.getRequestURI());
    }
}
