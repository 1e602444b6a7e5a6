package com.torlelin.cloud.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.standin.StandInCloud;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * How an open of a device is refused, and the paths an older server takes.
 */
class OpenRefusalTest {

    /**
     * A server that connects the client and refuses every open with a 500 and the given body.
     */
    private static String refusalOf(String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the three calls needed to log in and fetch device 1 are answered; everything
            // else, the open included, gets 500 with the given body.
            if (path.startsWith("/api/v2/status/version-supported/")) {
                reply(exchange, 200, "21.5.0");
            } else if (path.equals("/api/v2/status/user")) {
                reply(exchange, 200, "{\"username\":\"admin\",\"currentProjectId\":1,\"projectRole\":\"Admin\"}");
            } else if (path.equals("/api/v2/devices/get-by-ids")) {
                reply(exchange, 200, "[{\"id\":1,\"status\":\"Available\"}]");
            } else {
                reply(exchange, 500, body);
            }
        });
        server.start();
        try (Cloud cloud = new Cloud("http://localhost:" + server.getAddress().getPort(), "admin", "admin")) {
            Device device = cloud.devices().getDevice(1);
            CloudException refused = assertThrows(CloudException.class, () -> cloud.devices().openForAutomation(device));
            // Sums up the exception class and either its message, for BackendException, or its
            // status code.
            return refused.getClass().getSimpleName() + ": " + (refused instanceof BackendException ? refused.getMessage() : refused.getStatusCode());
        } finally {
            // The server stops even when the assertion throws.
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is in UTF-8 bytes, not characters.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void explainsEachRefusal() throws Exception {
        // A LICENSE refusal gets a fixed message; the server's own message is not used.
        assertEquals("BackendException: Cannot reserve device. No available license.",
                refusalOf("{\"status\":\"error\",\"type\":\"LICENSE\",\"message\":\"ignored\"}"));
        assertEquals("BackendException: Cannot reserve device. Not enough tokens.",
                refusalOf("{\"status\":\"error\",\"type\":\"NOT_ENOUGH_TOKENS\"}"));
        assertEquals("BackendException: The device is rebooting",
                refusalOf("{\"status\":\"error\",\"type\":\"OTHER\",\"message\":\"The device is rebooting\"}"));
        // A refusal with no type, or a body that is not JSON, stays a plain CloudException with
        // status 500.
        assertEquals("CloudException: 500", refusalOf("{\"status\":\"error\",\"message\":\"\"}"));
        assertEquals("CloudException: 500", refusalOf("<html><body>Internal Server Error</body></html>"));
    }

    @Test
    void takesTheOlderPathsOfAnOlderServer() throws Exception {
        JsonObject data = StandInCloud.loadDefaultData();
        data.addProperty("version", "12.3");
        try (LiveDevice live = new LiveDevice(data)) {
            assertEquals(1, live.cloud.applications().get().size());
            DeviceConnection connection = live.open(1);
            assertEquals("emulator-5554", connection.waitForDeviceInfo().getUid());
            // poll returns null if no frame comes within 10 s.
            assertFalse(live.frames.poll(10, TimeUnit.SECONDS) == null);
        }
    }
}
