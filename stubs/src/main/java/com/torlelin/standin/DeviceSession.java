// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

import static com.torlelin.standin.CloudState.string;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * Stand-in cloud: one opened device (or browser session) behind its four websockets. It answers
 * the commands of PROTOCOL.md from the device's data and records clicks and keys while recording.
 */
class DeviceSession {
    final CloudState state;
    final String key;
    final JsonObject device;
    final JsonObject user;
    final long projectId;
    final boolean automation;
    final JsonObject reservation;
    final String token = CloudState.newToken();
    volatile long lastAccessed = System.currentTimeMillis();

    private final Map<String, Session> channels = new ConcurrentHashMap<>();
    private final List<String> pendingInformation = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Names that uploadapp gave before their upload was complete. */
    private final Set<String> awaitedUploads = new HashSet<>();
    private Upload upload;
    private boolean recording;
    private int[] mouseDown;
    private String keysId;
    private String keysText;
    private int recordedCount;

    /** A file sent over the file socket. */
    private static class Upload {
        String fileName;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    DeviceSession(CloudState state, String key, JsonObject device, JsonObject user, long projectId, boolean automation, JsonObject reservation) {
        this.state = state;
        this.key = key;
        this.device = device;
        this.user = user;
        this.projectId = projectId;
        this.automation = automation;
        this.reservation = reservation;
    }

    /** One of the four websockets of this session. */
    class Channel implements WebSocketListener {
        private final String name;
        private Session session;

        Channel(String name) {
            this.name = name;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            this.session = session;
            synchronized (DeviceSession.this) {
                channels.put(name, session);
                if ("information".equals(name)) {
                    sendInformation(deviceInfo());
                    // replies to commands that came before this socket was open
                    pendingInformation.forEach(message -> send(name, message));
                    pendingInformation.clear();
                } else if ("screen".equals(name)) {
                    sendFrame();
                }
            }
        }

        @Override
        public void onWebSocketText(String message) {
            lastAccessed = System.currentTimeMillis();
            synchronized (DeviceSession.this) {
                if ("command".equals(name)) {
                    command(JsonParser.parseString(message).getAsJsonObject());
                } else if ("file".equals(name)) {
                    fileText(message);
                }
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            synchronized (DeviceSession.this) {
                if ("file".equals(name) && upload != null) {
                    upload.content.write(payload, offset, len);
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            channels.remove(name, session);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            // the close that follows removes the channel
        }
    }

    void close(int statusCode, String reason) {
        for (Session session : channels.values()) {
            session.close(statusCode, reason);
        }
    }

    private void send(String channel, String text) {
        Session session = channels.get(channel);
        if (session == null && "information".equals(channel)) {
            pendingInformation.add(text);
        } else if (session != null) {
            synchronized (session) {
                try {
                    session.getRemote().sendString(text);
                } catch (IOException e) {
                    // the client is gone
                }
            }
        }
    }

    private void sendInformation(JsonObject message) {
        send("information", message.toString());
    }

    /**
     * A frame: the header's length in 4 bytes, the JSON header, then a PNG of the screen.
     */
    private void sendFrame() {
        Session session = channels.get("screen");
        if (session == null) {
            return;
        }
        JsonObject config = new JsonObject();
        config.add("width", screenSize().get("width"));
        config.add("height", screenSize().get("height"));
        config.addProperty("orientation", 0);
        config.addProperty("rate", 1);
        JsonObject header = new JsonObject();
        header.add("config", config);
        header.addProperty("timestamp", System.currentTimeMillis());
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
        byte[] image = state.screen(device);
        ByteBuffer frame = ByteBuffer.allocate(4 + headerBytes.length + image.length);
        frame.putInt(headerBytes.length).put(headerBytes).put(image).flip();
        synchronized (session) {
            try {
                session.getRemote().sendBytes(frame);
            } catch (IOException e) {
                // the client is gone
            }
        }
    }

    private JsonObject screenSize() {
        return device.getAsJsonObject("screen");
    }

    private JsonObject deviceInfo() {
        JsonObject info = message("");
        info.add("id", device.get("uid"));
        info.add("name", device.get("name"));
        info.add("model", device.get("deviceModel"));
        info.addProperty("category", device.has("category") ? string(device, "category") : "PHONE");
        info.add("os", device.get("os"));
        info.add("osVersion", device.get("osVersion"));
        info.addProperty("serverTime", System.currentTimeMillis());
        if (reservation != null) {
            info.add("reservationEnd", reservation.get("end"));
        }
        info.addProperty("supports_getalldumps", device.has("nonInstrumentedDump"));
        info.addProperty("agentVersion", state.version);
        return info;
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private void command(JsonObject command) {
        String action = string(command, "action");
        JsonElement body = command.get("body");
        switch (action) {
        case "mousedown":
            mouseDown = point(command);
            sendFrame();
            break;
        case "mouseup":
            if (recording && mouseDown != null) {
                recordClick(mouseDown[0], mouseDown[1]);
            }
            mouseDown = null;
            sendFrame();
            break;
        case "mousemove":
        case "mousewheel":
            sendFrame();
            break;
        case "keypress":
            if (recording) {
                recordKey(body.getAsString());
            }
            sendFrame();
            break;
        case "keyup":
            if (recording) {
                String shortcut = body.getAsString();
                record("NewRecordedCommand", newCommand("DEVICE_ACTION", null,
                        argument("action", shortcut.replaceAll("[{}]", ""))));
            }
            sendFrame();
            break;
        case "getdump":
        case "getalldumps":
            sendInformation(dump(action, command.get("messageId")));
            break;
        case "installServerApp":
            install(body.getAsJsonObject());
            break;
        case "launchServerApp":
            launch(body.getAsJsonObject());
            break;
        case "launchUrl":
            String url = string(body.getAsJsonObject(), "id");
            sendInformation(installMessage("progress", "Opening " + url));
            sendInformation(installMessage("end", "Opened " + url));
            break;
        case "uploadapp":
            Upload done = uploads.remove(body.getAsString());
            if (done != null) {
                addApplication(done);
            } else {
                awaitedUploads.add(body.getAsString());
            }
            break;
        case "extendreservation":
            JsonObject changed = message("reservationEndChanged");
            if (reservation == null) {
                changed.addProperty("error", "No reservation to extend");
            } else {
                synchronized (state) {
                    reservation.addProperty("end", reservation.get("end").getAsLong() + state.reservationMillis);
                }
                changed.add("reservationEnd", reservation.get("end"));
            }
            changed.addProperty("serverTime", System.currentTimeMillis());
            sendInformation(changed);
            break;
        case "startTestRecording":
        case "stopTestRecording":
            JsonObject reply = message("recorderSession");
            reply.addProperty("sessionID", key + "-" + token);
            if (!token.equals(body.getAsString())) {
                reply.addProperty("message", "Invalid token");
            } else {
                recording = "startTestRecording".equals(action);
                keysId = null;
                reply.addProperty("message", recording ? "Recording started" : "Recording stopped");
            }
            reply.addProperty("recording", recording);
            sendInformation(reply);
            break;
        default:
            // other actions change nothing here
        }
    }

    /**
     * The point of a mouse event on the device screen: x and y are in a view of absoluteX by
     * absoluteY.
     */
    private int[] point(JsonObject command) {
        int x = command.get("x").getAsInt();
        int y = command.get("y").getAsInt();
        int viewWidth = command.get("absoluteX").getAsInt();
        int viewHeight = command.get("absoluteY").getAsInt();
        int width = screenSize().get("width").getAsInt();
        int height = screenSize().get("height").getAsInt();
        return new int[] {viewWidth > 0 ? x * width / viewWidth : x, viewHeight > 0 ? y * height / viewHeight : y};
    }

    private JsonObject dump(String type, JsonElement messageId) {
        JsonObject reply = message(type);
        if (!device.has("dump")) {
            reply.addProperty("error", "No dump available on " + string(device, "name"));
            return reply;
        }
        reply.addProperty("dump", wrap(device.get("dump"), messageId));
        if ("getalldumps".equals(type) && device.has("nonInstrumentedDump")) {
            reply.addProperty("nonInstrumentedDump", wrap(device.get("nonInstrumentedDump"), messageId));
        }
        return reply;
    }

    private static String wrap(JsonElement tree, JsonElement messageId) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("id", messageId);
        wrapper.add("dump", tree);
        return wrapper.toString();
    }

    private static JsonObject installMessage(String msgType, String result) {
        JsonObject message = message("installapp");
        message.addProperty("msgType", msgType);
        message.addProperty("result", result);
        return message;
    }

    private void install(JsonObject app) {
        String name = string(app, "bundleName");
        sendInformation(installMessage("progress", "Installing " + name));
        JsonObject application;
        synchronized (state) {
            application = app.has("id") ? state.applications.get(app.get("id").getAsInt()) : null;
            if (application != null && string(application, "osType").equalsIgnoreCase(string(device, "os"))) {
                state.installedOn(device).add(application.get("id").getAsInt());
                sendInformation(installMessage("end", "Installed " + name));
                return;
            }
        }
        sendInformation(installMessage("end", "Failed to install " + name
                + (application == null ? ": unknown application" : ": the application is for " + string(application, "osType"))));
    }

    /**
     * An application that is not installed is refused at once, with the final message alone.
     */
    private void launch(JsonObject app) {
        String name = string(app, "bundleName");
        boolean installed;
        synchronized (state) {
            installed = app.has("id") && state.installedOn(device).contains(app.get("id").getAsInt());
        }
        if (installed) {
            sendInformation(installMessage("progress", "Launching " + name));
        }
        sendInformation(installMessage("end", installed ? "Launched " + name : "Could not launch " + name + ": it is not installed"));
    }

    /**
     * The file socket: {"op":"start","fname","size"}, "start", binary chunks each followed by
     * "chunk", {"op":"end"}, then "end:" and the name that uploadapp will give.
     */
    private void fileText(String message) {
        if (message.startsWith("{")) {
            JsonObject op = JsonParser.parseString(message).getAsJsonObject();
            if ("start".equals(string(op, "op"))) {
                upload = new Upload();
                upload.fileName = string(op, "fname");
            }
        } else if (message.startsWith("end:") && upload != null) {
            // the file and command sockets are read apart, so uploadapp may come first
            if (awaitedUploads.remove(message.substring(4))) {
                addApplication(upload);
            } else {
                uploads.put(message.substring(4), upload);
            }
            upload = null;
        }
    }

    private void addApplication(Upload done) {
        synchronized (state) {
            state.addApplication(done.fileName, done.content.toByteArray(), projectId);
        }
    }

    private void recordClick(int x, int y) {
        keysId = null;
        JsonObject tree = device.getAsJsonObject("dump");
        if (tree == null) {
            return;
        }
        List<Integer> path = new ArrayList<>();
        deepestAt(tree, x, y, new ArrayList<>(), path);
        if (path.isEmpty() && !contains(tree, x, y)) {
            return;
        }
        JsonObject element = new JsonObject();
        element.addProperty("elementHandle", xpath(tree, path));
        element.addProperty("preferredIdentificationKey", "xpath");
        record("NewRecordedCommand", newCommand("CLICK", element));
    }

    private void recordKey(String text) {
        if (keysId == null) {
            JsonObject command = newCommand("SEND_KEYS", null, argument("Text", text));
            keysId = string(command, "uniqueIdentifier");
            keysText = text;
            record("NewRecordedCommand", command);
        } else {
            keysText += text;
            JsonObject command = newCommand("SEND_KEYS", null, argument("Text", keysText));
            command.addProperty("uniqueIdentifier", keysId);
            record("RecordedCommandUpdate", command);
        }
    }

    private JsonObject newCommand(String name, JsonObject element, JsonObject... arguments) {
        if (!"SEND_KEYS".equals(name)) {
            keysId = null;
        }
        JsonObject command = new JsonObject();
        command.addProperty("commandName", name);
        command.addProperty("uniqueIdentifier", key + ":" + (++recordedCount));
        JsonArray args = new JsonArray();
        for (JsonObject argument : arguments) {
            args.add(argument);
        }
        command.add("arguments", args);
        if (element != null) {
            command.add("recordedElement", element);
        }
        return command;
    }

    private static JsonObject argument(String name, String value) {
        JsonObject argument = new JsonObject();
        argument.addProperty("name", name);
        argument.addProperty("type", "String");
        argument.addProperty("value", value);
        return argument;
    }

    private void record(String messageType, JsonObject command) {
        JsonObject notification = new JsonObject();
        notification.addProperty("sessionID", key + "-" + token);
        notification.addProperty("messageType", messageType);
        JsonArray commands = new JsonArray();
        commands.add(command);
        notification.add("recordedCommands", commands);
        JsonObject message = message("recorderMessage");
        message.add("message", notification);
        sendInformation(message);
    }

    private static boolean contains(JsonObject node, int x, int y) {
        if (!node.has("x") || !node.has("y") || !node.has("width") || !node.has("height")) {
            return false;
        }
        int left = node.get("x").getAsInt();
        int top = node.get("y").getAsInt();
        return left <= x && x < left + node.get("width").getAsInt() && top <= y && y < top + node.get("height").getAsInt();
    }

    /**
     * Finds the deepest node under the point; its path is the child indexes from the root.
     */
    private static void deepestAt(JsonObject node, int x, int y, List<Integer> current, List<Integer> best) {
        JsonArray children = node.getAsJsonArray("children");
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            JsonObject child = children.get(i).getAsJsonObject();
            current.add(i);
            if (contains(child, x, y) && current.size() > best.size()) {
                best.clear();
                best.addAll(current);
            }
            deepestAt(child, x, y, current, best);
            current.remove(current.size() - 1);
        }
    }

    /**
     * An XPath that picks the node: by an id or text found once in the tree, else by position.
     */
    private static String xpath(JsonObject tree, List<Integer> path) {
        JsonObject node = tree;
        StringBuilder positional = new StringBuilder("/*");
        for (int index : path) {
            node = node.getAsJsonArray("children").get(index).getAsJsonObject();
            positional.append("/*[").append(index + 1).append(']');
        }
        for (String attribute : new String[] {"id", "text"}) {
            String value = string(node, attribute);
            if (value != null && !value.isEmpty() && value.indexOf('\'') == -1 && count(tree, attribute, value) == 1) {
                return "//*[@" + attribute + "='" + value + "']";
            }
        }
        return positional.toString();
    }

    private static int count(JsonObject node, String attribute, String value) {
        int count = value.equals(string(node, attribute)) ? 1 : 0;
        JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (JsonElement child : children) {
                count += count(child.getAsJsonObject(), attribute, value);
            }
        }
        return count;
    }
}
