// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in cloud: the in-memory state, loaded from the data file and changed by the requests.
 * Callers synchronize on it.
 */
public class CloudState {
    private static final Set<String> INTERNAL_DEVICE_KEYS = Set.of("screen", "dump", "nonInstrumentedDump");

    final String version;
    final JsonObject data;
    final long reservationMillis;
    final Map<Long, JsonObject> projects = new LinkedHashMap<>();
    final List<JsonObject> users = new ArrayList<>();
    final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final Map<Integer, JsonObject> applications = new LinkedHashMap<>();
    final Map<Integer, byte[]> applicationFiles = new HashMap<>();
    final Map<String, Integer> uploadsByName = new HashMap<>();
    final Map<Integer, Set<Integer>> installed = new HashMap<>();
    final List<JsonObject> reservations = new ArrayList<>();
    /** Open sessions by key: a device id, or "web" and a number for a browser session. */
    final Map<String, DeviceSession> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> screens = new HashMap<>();
    private int nextApplicationId;
    int nextWebSession = 1;

    CloudState(JsonObject data) {
        this.data = data;
        version = data.get("version").getAsString();
        reservationMillis = data.get("reservationMinutes").getAsLong() * 60_000;
        for (JsonElement e : data.getAsJsonArray("projects")) {
            projects.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("devices")) {
            devices.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("deviceGroups")) {
            groups.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("applications")) {
            JsonObject app = e.getAsJsonObject();
            int id = app.get("id").getAsInt();
            applications.put(id, app);
            applicationFiles.put(id, app.has("content") ? app.remove("content").getAsString().getBytes(StandardCharsets.UTF_8) : new byte[0]);
            uploadsByName.merge(app.get("name").getAsString(), 1, Integer::sum);
            nextApplicationId = Math.max(nextApplicationId, id + 1);
        }
    }

    /**
     * True when the server's version is at least major.minor.
     */
    boolean versionAtLeast(int major, int minor) {
        return compareVersions(version, major + "." + minor) >= 0;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    JsonObject device(int id) {
        JsonObject device = devices.get(id);
        if (device == null) {
            throw new HttpError(404, "No device " + id);
        }
        return device;
    }

    JsonObject application(int id) {
        JsonObject application = applications.get(id);
        if (application == null) {
            throw new HttpError(404, "No application " + id);
        }
        return application;
    }

    JsonObject deviceView(JsonObject device, boolean withGroupNames) {
        JsonObject view = new JsonObject();
        device.entrySet().stream().filter(e -> !INTERNAL_DEVICE_KEYS.contains(e.getKey()))
                .forEach(e -> view.add(e.getKey(), e.getValue()));
        if (withGroupNames) {
            JsonArray names = new JsonArray();
            int id = device.get("id").getAsInt();
            for (JsonObject group : groups.values()) {
                if (ids(group.getAsJsonArray("devices")).contains(id)) {
                    names.add(group.get("name"));
                }
            }
            view.add("deviceGroupNames", names);
        }
        return view;
    }

    static List<Integer> ids(JsonArray array) {
        List<Integer> ids = new ArrayList<>();
        array.forEach(e -> ids.add(e.getAsInt()));
        return ids;
    }

    static String string(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Makes an application of an uploaded file: .apk for Android, .ipa for iOS; the build version
     * counts the uploads of that name.
     */
    JsonObject addApplication(String fileName, byte[] content, long projectId) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot == -1 ? "" : fileName.substring(dot + 1).toLowerCase();
        String os = extension.equals("apk") ? "ANDROID" : extension.equals("ipa") ? "IOS" : null;
        if (os == null) {
            throw new HttpError(400, "Not an application file: " + fileName);
        }
        String name = fileName.substring(0, dot);
        int build = uploadsByName.merge(name, 1, Integer::sum);
        JsonObject app = new JsonObject();
        app.addProperty("id", nextApplicationId++);
        app.addProperty("name", name);
        app.addProperty("applicationName", name);
        app.addProperty("osType", os);
        app.addProperty("version", "1.0");
        app.addProperty("buildVersion", String.valueOf(build));
        app.addProperty("projectId", projectId);
        app.addProperty("size", content.length);
        applications.put(app.get("id").getAsInt(), app);
        applicationFiles.put(app.get("id").getAsInt(), content);
        return app;
    }

    /**
     * A blank PNG of the given size, made once.
     */
    synchronized byte[] screen(int width, int height) {
        return screens.computeIfAbsent(width + "x" + height, k -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    byte[] screen(JsonObject device) {
        JsonObject size = device.getAsJsonObject("screen");
        return screen(size.get("width").getAsInt(), size.get("height").getAsInt());
    }

    /**
     * Reserves a device for a caller, or refuses with the 500 reply of PROTOCOL.md.
     */
    DeviceSession open(JsonObject device, JsonObject user, long projectId, boolean automation) {
        String username = string(user, "username");
        String status = string(device, "status");
        boolean mine = "In Use".equals(status) && username.equals(string(device, "currentUser"));
        if (!mine && !"Available".equals(status)) {
            throw refusal("DEVICE_NOT_AVAILABLE", "Device " + string(device, "name") + " is " + status
                    + (device.has("currentUser") ? " by " + string(device, "currentUser") : ""));
        }
        long held = devices.values().stream().filter(d -> "In Use".equals(string(d, "status"))).count();
        if (!mine && held >= data.get("maxReservations").getAsInt()) {
            throw refusal("LICENSE", "All " + held + " licensed devices are reserved");
        }
        long now = System.currentTimeMillis();
        device.addProperty("status", "In Use");
        device.addProperty("currentUser", username);
        JsonObject reservation = new JsonObject();
        reservation.addProperty("deviceId", device.get("id").getAsInt());
        reservation.addProperty("start", now);
        reservation.addProperty("end", now + reservationMillis);
        reservation.addProperty("user", username);
        reservations.add(reservation);
        String key = device.get("id").getAsString();
        DeviceSession old = sessions.get(key);
        if (old != null) {
            old.close(4002, "Session replaced");
        }
        DeviceSession session = new DeviceSession(this, key, device, user, projectId, automation, reservation);
        sessions.put(key, session);
        return session;
    }

    DeviceSession openWeb(JsonObject request, JsonObject user, long projectId) {
        String key = "web" + nextWebSession++;
        JsonObject browser = new JsonObject();
        browser.addProperty("id", key);
        browser.addProperty("uid", key);
        browser.addProperty("name", request.has("browserType") ? string(request, "browserType") : "browser");
        browser.add("osVersion", request.get("browserVersion"));
        browser.addProperty("category", "WEB");
        JsonObject size = new JsonObject();
        size.addProperty("width", 1280);
        size.addProperty("height", 800);
        browser.add("screen", size);
        DeviceSession session = new DeviceSession(this, key, browser, user, projectId, false, null);
        sessions.put(key, session);
        return session;
    }

    /**
     * Returns a held device to "Available"; false when nothing is held.
     */
    boolean release(JsonObject device) {
        if (!"In Use".equals(string(device, "status"))) {
            return false;
        }
        device.addProperty("status", "Available");
        device.remove("currentUser");
        DeviceSession session = sessions.remove(device.get("id").getAsString());
        if (session != null) {
            long now = System.currentTimeMillis();
            if (session.reservation.get("end").getAsLong() > now) {
                session.reservation.addProperty("end", now);
            }
            session.close(4001, "Reservation ended");
        }
        return true;
    }

    private static HttpError refusal(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("type", type);
        error.addProperty("message", message);
        return new HttpError(500, error.toString());
    }

    static String newToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII)).substring(0, 24);
    }

    Set<Integer> installedOn(JsonObject device) {
        return installed.computeIfAbsent(device.get("id").getAsInt(), k -> new HashSet<>());
    }
}
