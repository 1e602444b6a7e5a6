package com.torlelin.cloud.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.NullScreenReader;
import com.torlelin.standin.StandInCloud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cloud reached through an HTTP proxy that asks for Basic credentials: a forward proxy for
 * plain requests and CONNECT tunnels, run in-process.
 */
class ProxyTest {
    /**
     * The header the proxy expects, matching user "proxy" and password "secret" in proxyWith.
     */
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("proxy:secret".getBytes(StandardCharsets.UTF_8));

    private StandInCloud standIn;
    private Server proxy;
    /**
     * Proxy threads add to this while the test reads it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        standIn = new StandInCloud(StandInCloud.loadDefaultData(), 0);
        proxy = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler forward = new ServletContextHandler();
        forward.addServlet(ProxyServlet.class, "/*");
        // CONNECT requests open tunnels here; all other requests go on to the forward
        // ProxyServlet.
        ConnectHandler tunnels = new ConnectHandler(forward);
        HandlerWrapper authentication = new HandlerWrapper() {
            @Override
            public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                // Runs before both handlers, so plain requests and CONNECTs alike need the
                // credentials; without them the answer is 407 and nothing is recorded.
                if (!CREDENTIALS.equals(request.getHeader("Proxy-Authorization"))) {
                    baseRequest.setHandled(true);
                    response.setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    response.sendError(407);
                    return;
                }
                seen.add(request.getMethod() + " " + baseRequest.getHttpURI());
                super.handle(target, baseRequest, request, response);
            }
        };
        authentication.setHandler(tunnels);
        proxy.setHandler(authentication);
        proxy.start();
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        standIn.close();
    }

    private ProxyInformation proxyWith(String password) {
        // The proxy started on port 0, so the port is read from its connector.
        return new ProxyInformation("localhost", ((ServerConnector) proxy.getConnectors()[0]).getLocalPort(), "proxy", password);
    }

    @Test
    void reachesTheCloudAndItsDevicesThroughTheProxy() throws Exception {
        try (Cloud cloud = new Cloud(standIn.getUrl(), "admin", "admin", proxyWith("secret"))) {
            assertEquals(4, cloud.devices().get().size());
            DeviceConnection connection = cloud.devices().openForAutomation(cloud.devices().getDevice(1));
            connection.connect(new NullScreenReader(), 10_000);
            assertEquals("android.widget.FrameLayout", connection.dump(5_000).getDefaultDump().getString("class"));
            connection.close();
        }
        // The port after the last colon of the URL is the one CONNECT targets.
        String port = standIn.getUrl().substring(standIn.getUrl().lastIndexOf(':') + 1);
        assertTrue(seen.contains("GET " + standIn.getUrl() + "/api/v2/devices"), seen.toString());
        // REST calls, the POST included, go through the forward proxy as plain requests with
        // absolute URIs.
        assertTrue(seen.contains("POST " + standIn.getUrl() + "/api/v2/devices/1/webControl/2"), seen.toString());
        // Each of the four device channels tunnels through the proxy; the websocket client may open a spare tunnel.
        assertTrue(seen.stream().filter(s -> s.equals("CONNECT localhost:" + port)).count() >= 4, seen.toString());
    }

    @Test
    void failsWithWrongProxyCredentials() {
        CloudException refused = assertThrows(CloudException.class, () -> new Cloud(standIn.getUrl(), "admin", "admin", proxyWith("wrong")));
        // The proxy's 407 reaches the caller as the status code.
        assertEquals(407, refused.getStatusCode());
        // Nothing was recorded, since no request passed authentication.
        assertTrue(seen.isEmpty());
    }
}
