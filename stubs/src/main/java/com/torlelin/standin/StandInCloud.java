// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in of the device cloud's server, not the real one: it serves the REST calls and the four
 * device websockets of ../shared/PROTOCOL.md from an in-memory state loaded from a JSON data file.
 * <p>
 * Usage: {@code java -jar cloud-standin.jar [data.json] [port]}; without a data file the bundled
 * cloud-data.json is used, without a port it listens on 8090.
 */
public class StandInCloud implements AutoCloseable {
    private final Server server;
    private final CloudState state;

    public StandInCloud(JsonObject data, int port) throws Exception {
        state = new CloudState(data);
        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder rest = new ServletHolder(new RestServlet(state));
        rest.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(rest, "/*");
        context.addServlet(new ServletHolder(new DeviceSocketServlet(state)), "/device/*");
        server.setHandler(context);
        server.start();
    }

    public static JsonObject loadDefaultData() throws Exception {
        try (Reader reader = new InputStreamReader(StandInCloud.class.getResourceAsStream("/cloud-data.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public String getUrl() {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public CloudState getState() {
        return state;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        JsonObject data = args.length > 0
                ? JsonParser.parseString(Files.readString(Paths.get(args[0]))).getAsJsonObject()
                : loadDefaultData();
        StandInCloud cloud = new StandInCloud(data, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Stand-in cloud listening on " + cloud.getUrl());
        cloud.server.join();
    }
}
