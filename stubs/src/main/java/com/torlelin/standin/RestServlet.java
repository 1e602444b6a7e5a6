// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

import static com.torlelin.standin.CloudState.string;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in cloud: the REST calls of PROTOCOL.md, answered from the state.
 */
class RestServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final String XSRF_COOKIE = "XSRF-TOKEN";
    private static final String PROJECT_SEPARATOR = "__PRJID__";

    private final CloudState state;

    RestServlet(CloudState state) {
        this.state = state;
    }

    /** The authenticated user and the project the call acts in. */
    private static class Caller {
        final JsonObject user;
        final long projectId;

        Caller(JsonObject user, long projectId) {
            this.user = user;
            this.projectId = projectId;
        }

        String name() {
            return string(user, "username");
        }

        boolean isPlainUser() {
            return "User".equals(string(user, "projectRole"));
        }
    }

    /** One request being routed; the groups of the route that matched. */
    private static class Call {
        final HttpServletRequest request;
        final String method;
        final String path;
        final Caller caller;
        Matcher matcher;

        Call(HttpServletRequest request, String path, Caller caller) {
            this.request = request;
            this.method = request.getMethod();
            this.path = path;
            this.caller = caller;
        }

        boolean is(String method, String regex) {
            matcher = Pattern.compile(regex).matcher(path);
            return this.method.equals(method) && matcher.matches();
        }

        int id(int group) {
            return Integer.parseInt(matcher.group(group));
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = req.getRequestURI();
        // the reporter client may use the cloud below /reporter as its base URL
        if (path.startsWith("/reporter/api/v2/")) {
            path = path.substring("/reporter".length());
        }
        try {
            Matcher redirect = Pattern.compile("/redirect/(\\w+)/").matcher(path);
            if (redirect.matches()) {
                resp.setStatus(302);
                resp.setHeader("Location", req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/device/" + redirect.group(1) + "/");
                return;
            }
            String xsrf = cookie(req, XSRF_COOKIE);
            if (xsrf == null) {
                Cookie cookie = new Cookie(XSRF_COOKIE, CloudState.newToken());
                cookie.setPath("/");
                resp.addCookie(cookie);
            }
            Object result;
            synchronized (state) {
                Caller caller = authenticate(req);
                if (!"GET".equals(req.getMethod()) && (xsrf == null || !xsrf.equals(req.getHeader("X-XSRF-TOKEN")))) {
                    throw new HttpError(403, "Missing or wrong XSRF token");
                }
                result = route(new Call(req, path, caller));
            }
            write(resp, 200, result);
        } catch (HttpError e) {
            write(resp, e.status, e.body);
        }
    }

    private static String cookie(HttpServletRequest req, String name) {
        if (req.getCookies() != null) {
            for (Cookie c : req.getCookies()) {
                if (name.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    private static void write(HttpServletResponse resp, int status, Object result) throws IOException {
        resp.setStatus(status);
        if (result instanceof byte[]) {
            resp.setContentType("application/octet-stream");
            resp.getOutputStream().write((byte[]) result);
        } else if (result != null) {
            resp.setContentType(result instanceof JsonElement ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
            resp.getWriter().write(result.toString());
        }
    }

    private Caller authenticate(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new HttpError(401, "Bad credentials");
            }
            int colon = decoded.indexOf(':');
            String username = colon == -1 ? decoded : decoded.substring(0, colon);
            String password = colon == -1 ? "" : decoded.substring(colon + 1);
            Long projectId = null;
            int separator = username.indexOf(PROJECT_SEPARATOR);
            if (separator != -1) {
                try {
                    projectId = Long.parseLong(username.substring(separator + PROJECT_SEPARATOR.length()));
                } catch (NumberFormatException e) {
                    throw new HttpError(401, "Bad credentials");
                }
                username = username.substring(0, separator);
            }
            for (JsonObject user : state.users) {
                if (username.equals(string(user, "username")) && password.equals(string(user, "password"))) {
                    List<Integer> projects = projectsOf(user);
                    if (projectId == null) {
                        return new Caller(user, projects.get(0));
                    }
                    JsonObject project = state.projects.get(projectId);
                    if (projects.contains(projectId.intValue()) && project != null
                            && string(project, "name").equals(req.getHeader("ProjectName"))) {
                        return new Caller(user, projectId);
                    }
                }
            }
        } else if (header != null && header.startsWith("Bearer ")) {
            for (JsonObject user : state.users) {
                if (header.substring(7).equals(string(user, "accessKey"))) {
                    return new Caller(user, projectsOf(user).get(0));
                }
            }
        }
        throw new HttpError(401, "Bad credentials");
    }

    private Object route(Call c) throws IOException, ServletException {
        if (c.is("GET", "/api/v2/status/version-supported/([\\w.]+)")) {
            JsonElement min = state.data.get("minClientVersion");
            return min != null && CloudState.compareVersions(c.matcher.group(1), min.getAsString()) < 0 ? "" : state.version;
        }
        if (c.is("GET", "/api/v2/status/user")) {
            return userView(c.caller.user, c.caller.projectId);
        }
        if (c.is("GET", "/api/v2/status/capabilities")) {
            JsonObject capabilities = state.data.getAsJsonObject("capabilities").deepCopy();
            capabilities.addProperty("version", state.version);
            return capabilities;
        }
        if (c.is("GET", "/api/v2/test-requests/key")) {
            JsonObject key = new JsonObject();
            key.add("key", c.caller.user.get("accessKey"));
            return key;
        }
        if (c.is("GET", "/api/v2/projects/(\\d+)/canUploadDeleteApplications")) {
            JsonObject result = new JsonObject();
            result.addProperty("CanUploadDeleteApplications", canUploadDelete(c.caller, project(c.id(1))));
            return result;
        }
        if (c.path.startsWith("/api/v2/applications")) {
            return applications(c);
        }
        if (c.path.startsWith("/api/v2/devices") || c.path.startsWith("/api/v2/selenium-agents")) {
            return devices(c);
        }
        if (c.path.startsWith("/api/v2/device-groups")) {
            return groups(c);
        }
        if (c.is("GET", "/api/v2/projects")) {
            return array(state.projects.values().stream().map(this::projectView).collect(Collectors.toList()));
        }
        if (c.is("DELETE", "/api/v2/projects/(\\d+)")) {
            state.projects.remove(project(c.id(1)).get("id").getAsLong());
            return null;
        }
        if (c.is("PUT", "/api/v2/projects/(\\d+)/device-groups/(\\d+)")) {
            JsonObject project = project(c.id(1));
            JsonObject body = JsonParser.parseReader(c.request.getReader()).getAsJsonObject();
            if (body.get("deviceGroupId").getAsInt() != c.id(2) || !state.groups.containsKey(c.id(2))) {
                throw new HttpError(400, "Wrong device group");
            }
            if (!project.has("deviceGroups")) {
                project.add("deviceGroups", new JsonArray());
            }
            project.getAsJsonArray("deviceGroups").add(c.id(2));
            return null;
        }
        if (c.is("GET", "/api/v2/users")) {
            return array(state.users.stream()
                    .map(u -> userView(u, projectsOf(u).get(0)))
                    .collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/v2/test-requests/running")) {
            return runningRequests();
        }
        if (c.is("GET", "/api/v2/test-requests/deviceScreenshot/([^/]+)")) {
            for (JsonObject device : state.devices.values()) {
                if (c.matcher.group(1).equals(string(device, "uid"))) {
                    return state.screen(device);
                }
            }
            throw new HttpError(404, "No device " + c.matcher.group(1));
        }
        if (c.path.startsWith("/reporter/api/")) {
            return reporter(c);
        }
        throw new HttpError(404, "Not found: " + c.method + " " + c.path);
    }

    private Object applications(Call c) throws IOException, ServletException {
        if (c.is("GET", "/api/v2/applications")) {
            return array(state.applications.values());
        }
        if (state.versionAtLeast(12, 4) && c.is("GET", "/api/v2/applications/countApps")) {
            return new JsonPrimitive(state.applications.size());
        }
        if (state.versionAtLeast(12, 4) && c.is("GET", "/api/v2/applications/paged-with-icons/(\\d+)/(\\d+)")) {
            return array(state.applications.values().stream().skip((long) c.id(1) * c.id(2)).limit(c.id(2))
                    .collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/v2/applications/(\\d+)/info")) {
            return state.application(c.id(1));
        }
        if (c.is("GET", "/api/v2/applications/(\\d+)")) {
            state.application(c.id(1));
            return state.applicationFiles.get(c.id(1));
        }
        if (c.is("DELETE", "/api/v2/applications/(\\d+)")) {
            state.application(c.id(1));
            checkCanUploadDelete(c.caller, project((int) c.caller.projectId));
            state.applications.remove(c.id(1));
            state.applicationFiles.remove(c.id(1));
            state.installed.values().forEach(apps -> apps.remove(c.id(1)));
            return null;
        }
        if (c.is("PUT", "/api/v2/applications/(\\d+)/(install|uninstall)/(\\d+)")) {
            JsonObject app = state.application(c.id(1));
            JsonObject device = state.device(c.id(3));
            if ("uninstall".equals(c.matcher.group(2))) {
                state.installedOn(device).remove(c.id(1));
            } else if (string(app, "osType").equalsIgnoreCase(string(device, "os"))) {
                state.installedOn(device).add(c.id(1));
            } else {
                throw new HttpError(400, "Application " + string(app, "name") + " is not for " + string(device, "os"));
            }
            return null;
        }
        if (c.is("POST", "/api/v2/applications/(\\d+)")) {
            checkCanUploadDelete(c.caller, project(c.id(1)));
            Part file = c.request.getPart("file");
            if (file == null) {
                throw new HttpError(400, "No file part");
            }
            JsonObject app = state.addApplication(file.getSubmittedFileName(), file.getInputStream().readAllBytes(), c.id(1));
            for (String flag : new String[] {"supportCamera", "nonInstrumented", "supportFingerprint"}) {
                Part part = c.request.getPart(flag);
                if (part != null) {
                    app.addProperty(flag, Boolean.parseBoolean(new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            return app.toString();
        }
        throw new HttpError(404, "Not found: " + c.method + " " + c.path);
    }

    private Object devices(Call c) throws IOException {
        if (c.is("GET", "/api/v2/devices")) {
            boolean withGroupNames = "true".equals(c.request.getParameter("withGroupNames"));
            return array(state.devices.values().stream().map(d -> state.deviceView(d, withGroupNames)).collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/v2/devices/get-by-ids")) {
            List<String> ids = List.of(String.valueOf(c.request.getParameter("ids")).split(","));
            return array(state.devices.values().stream().filter(d -> ids.contains(d.get("id").getAsString()))
                    .map(d -> state.deviceView(d, false)).collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/v2/devices/(\\d+)/reservations")) {
            state.device(c.id(1));
            // the window is in seconds, the reservations in milliseconds
            long start = Long.parseLong(c.request.getParameter("start"));
            long end = Long.parseLong(c.request.getParameter("end"));
            JsonArray result = new JsonArray();
            for (JsonObject reservation : state.reservations) {
                if (reservation.get("deviceId").getAsInt() == c.id(1)
                        && reservation.get("start").getAsLong() / 1000 <= end && reservation.get("end").getAsLong() / 1000 >= start) {
                    result.add(reservation);
                }
            }
            return result;
        }
        if (state.versionAtLeast(12, 12) ? c.is("POST", "/api/v2/devices/(\\d+)/webControl/([02])")
                : c.is("PUT", "/api/v2/devices/(\\d+)/webControl/\\d+/\\d+/xxx/([02])/false")) {
            DeviceSession session = state.open(state.device(c.id(1)), c.caller.user, c.caller.projectId, "2".equals(c.matcher.group(2)));
            JsonObject links = new JsonObject();
            links.addProperty("externalLink", "/redirect/" + session.key + "/#/" + session.token);
            links.addProperty("regularLink", "/device/" + session.key + "/#/" + session.token);
            return links;
        }
        if (c.is("PUT", "/api/v2/selenium-agents/open-manual")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(c.request.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            DeviceSession session = state.openWeb(body, c.caller.user, c.caller.projectId);
            JsonObject link = new JsonObject();
            link.addProperty("url", "/device/" + session.key + "/#/" + session.token);
            return link;
        }
        if (c.is("PUT", "/api/v2/devices/(\\d+)/(enable|disable)-nv")) {
            state.device(c.id(1)).addProperty("nvEnabled", "enable".equals(c.matcher.group(2)));
            return null;
        }
        if (c.is("PUT", "/api/v2/devices/(\\d+)/release")) {
            if (!state.release(state.device(c.id(1)))) {
                throw new HttpError(405, "The device is not reserved");
            }
            return null;
        }
        if (c.is("PUT", "/api/v2/devices/(\\d+)/cleanup/finish")) {
            JsonObject device = state.device(c.id(1));
            if (!"Cleanup".equals(string(device, "status"))) {
                throw new HttpError(405, "The device is not in cleanup");
            }
            device.addProperty("status", "Available");
            return null;
        }
        throw new HttpError(404, "Not found: " + c.method + " " + c.path);
    }

    private Object groups(Call c) {
        if (c.is("GET", "/api/v2/device-groups")) {
            return array(state.groups.values().stream().map(this::groupView).collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/v2/device-groups/(\\d+)")) {
            return groupView(group(c.id(1)));
        }
        if (c.is("GET", "/api/v2/device-groups/(\\d+)/get-devices")) {
            return array(CloudState.ids(group(c.id(1)).getAsJsonArray("devices")).stream()
                    .map(id -> state.deviceView(state.device(id), false)).collect(Collectors.toList()));
        }
        if (c.is("PUT", "/api/v2/device-groups/(\\d+)/devices/(\\d+)")) {
            JsonArray devices = group(c.id(1)).getAsJsonArray("devices");
            state.device(c.id(2));
            if (!CloudState.ids(devices).contains(c.id(2))) {
                devices.add(c.id(2));
            }
            return null;
        }
        if (c.is("DELETE", "/api/v2/device-groups/(\\d+)/devices/(\\d+)")) {
            JsonArray devices = group(c.id(1)).getAsJsonArray("devices");
            devices.remove(new JsonPrimitive(c.id(2)));
            return "";
        }
        if (c.is("DELETE", "/api/v2/device-groups/(\\d+)")) {
            state.groups.remove(group(c.id(1)).get("id").getAsInt());
            return null;
        }
        throw new HttpError(404, "Not found: " + c.method + " " + c.path);
    }

    private Object reporter(Call c) {
        JsonObject reporter = state.data.getAsJsonObject("reporter");
        if (c.is("GET", "/reporter/api/projects")) {
            return reporter.get("projects");
        }
        if (c.is("POST", "/reporter/api/tests/list")) {
            int projectId = Integer.parseInt(c.request.getParameter("projectId"));
            JsonArray tests = new JsonArray();
            reporter.getAsJsonArray("tests").forEach(t -> {
                if (t.getAsJsonObject().get("projectId").getAsInt() == projectId) {
                    tests.add(t);
                }
            });
            JsonObject result = new JsonObject();
            result.add("data", tests);
            return result;
        }
        if (c.is("GET", "/reporter/api/tests/(\\d+)/project/([^/]+)")) {
            for (JsonElement t : reporter.getAsJsonArray("tests")) {
                JsonObject test = t.getAsJsonObject();
                if (test.get("id").getAsInt() == c.id(1)) {
                    for (JsonElement p : reporter.getAsJsonArray("projects")) {
                        if (p.getAsJsonObject().get("id").equals(test.get("projectId"))
                                && c.matcher.group(2).equals(string(p.getAsJsonObject(), "name"))) {
                            return test;
                        }
                    }
                }
            }
            throw new HttpError(404, "No such test");
        }
        throw new HttpError(404, "Not found: " + c.method + " " + c.path);
    }

    private JsonArray runningRequests() {
        JsonArray result = new JsonArray();
        for (DeviceSession session : state.sessions.values()) {
            if (!session.automation) {
                continue;
            }
            JsonObject device = session.device;
            JsonObject request = new JsonObject();
            request.add("id", device.get("id"));
            request.addProperty("name", "Automation on " + string(device, "name"));
            request.add("createdAt", session.reservation.get("start"));
            request.addProperty("lastAccessed", session.lastAccessed);
            request.addProperty("sessionId", session.token);
            request.add("projectName", project((int) session.projectId).get("name"));
            request.addProperty("projectId", session.projectId);
            request.add("deviceName", device.get("name"));
            request.add("username", session.user.get("username"));
            request.add("creatorRole", session.user.get("projectRole"));
            request.add("deviceId", device.get("id"));
            request.addProperty("status", "Running");
            request.add("deviceModel", device.get("deviceModel"));
            request.add("deviceUid", device.get("uid"));
            request.add("deviceOsVersion", device.get("osVersion"));
            request.add("deviceManufacturer", device.get("manufacturer"));
            request.addProperty("deviceNvEnabled", device.has("nvEnabled") && device.get("nvEnabled").getAsBoolean());
            request.add("deviceOs", device.get("os"));
            result.add(request);
        }
        return result;
    }

    private JsonObject userView(JsonObject user, long projectId) {
        JsonObject view = new JsonObject();
        user.entrySet().stream().filter(e -> !List.of("password", "accessKey", "projects").contains(e.getKey()))
                .forEach(e -> view.add(e.getKey(), e.getValue()));
        List<Integer> projects = projectsOf(user);
        view.add("projects", array(projects.stream().filter(id -> state.projects.containsKey(id.longValue()))
                .map(id -> projectView(state.projects.get(id.longValue()))).collect(Collectors.toList())));
        view.addProperty("currentProjectId", projectId);
        view.addProperty("multiProject", projects.size() > 1);
        return view;
    }

    private JsonObject projectView(JsonObject project) {
        JsonObject view = project.deepCopy();
        long id = project.get("id").getAsLong();
        view.addProperty("amountOfUsers", state.users.stream()
                .filter(u -> projectsOf(u).contains((int) id)).count());
        if (project.has("deviceGroups")) {
            view.addProperty("deviceGroupsForDisplay", CloudState.ids(project.getAsJsonArray("deviceGroups")).stream()
                    .filter(state.groups::containsKey).map(g -> string(state.groups.get(g), "name"))
                    .collect(Collectors.joining(", ")));
        }
        return view;
    }

    private JsonObject groupView(JsonObject group) {
        JsonObject view = new JsonObject();
        view.add("id", group.get("id"));
        view.add("name", group.get("name"));
        view.add("type", group.get("type"));
        view.addProperty("numberOfDevices", group.getAsJsonArray("devices").size());
        return view;
    }

    /** The ids of a user's projects; the first is where the user works by default. */
    private static List<Integer> projectsOf(JsonObject user) {
        return CloudState.ids(user.getAsJsonArray("projects"));
    }

    private JsonObject project(int id) {
        JsonObject project = state.projects.get((long) id);
        if (project == null) {
            throw new HttpError(404, "No project " + id);
        }
        return project;
    }

    private JsonObject group(int id) {
        JsonObject group = state.groups.get(id);
        if (group == null) {
            throw new HttpError(404, "No device group " + id);
        }
        return group;
    }

    private static boolean canUploadDelete(Caller caller, JsonObject project) {
        return !caller.isPlainUser() || project.has("canUploadDeleteApplications") && project.get("canUploadDeleteApplications").getAsBoolean();
    }

    private static void checkCanUploadDelete(Caller caller, JsonObject project) {
        if (!canUploadDelete(caller, project)) {
            throw new HttpError(403, caller.name() + " may not upload or delete applications");
        }
    }

    private static JsonArray array(Iterable<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }
}
