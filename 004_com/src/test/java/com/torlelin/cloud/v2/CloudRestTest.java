package com.torlelin.cloud.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.DeviceGroup;
import com.torlelin.cloud.v2.pojo.Project;
import com.torlelin.cloud.v2.pojo.ReporterTest;
import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.pojo.RunningRequest;
import com.torlelin.cloud.v2.pojo.TestRequests;
import com.torlelin.cloud.v2.pojo.User;
import com.torlelin.cloud.v2.pojo.app.ApplicationGroupBuilder;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.standin.StandInCloud;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST jobs of the client, against the stand-in cloud.
 */
class CloudRestTest {
    private StandInCloud standIn;
    private Cloud cloud;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandInCloud(StandInCloud.loadDefaultData(), 0);
        cloud = new Cloud(standIn.getUrl(), "admin", "admin");
    }

    @AfterEach
    void stop() throws Exception {
        cloud.close();
        standIn.close();
    }

    static List<String> names(List<Device> devices) {
        return devices.stream().map(Device::getName).collect(Collectors.toList());
    }

    @Test
    void connectsWithEachAuthentication() {
        assertEquals("admin", cloud.getUser());
        assertEquals(Role.CLOUD_ADMIN, cloud.getProjectRole());
        assertEquals("21.5.0", cloud.getVersion().toString());

        try (Cloud withKey = new Cloud(standIn.getUrl(), new AccessKeyCloudAuthentication("tester-access-key"), null)) {
            assertEquals("tester", withKey.getUser());
            assertEquals(CloudAuthentication.Type.ACCESS_KEY, withKey.getAuthenticationType());
        }
        try (Cloud withProject = new Cloud(standIn.getUrl(), new BasicCloudAuthenticationWithProject("tester", "tester", 2, "Mobile"), null)) {
            assertEquals(2, withProject.getProjectId());
            assertEquals(Role.USER, withProject.getProjectRole());
        }
    }

    @Test
    void refusesBadCredentials() {
        assertThrows(BadCredentialsException.class, () -> new Cloud(standIn.getUrl(), "admin", "wrong"));
        assertThrows(BadCredentialsException.class,
                () -> new Cloud(standIn.getUrl(), new AccessKeyCloudAuthentication("no-such-key"), null));
        // Project 2 is named Mobile, so pairing id 2 with "Default" is refused even though the
        // user and password are right.
        assertThrows(BadCredentialsException.class,
                () -> new Cloud(standIn.getUrl(), new BasicCloudAuthenticationWithProject("tester", "tester", 2, "Default"), null));
    }

    @Test
    void refusesAServerWhoseCertificateItDoesNotTrust(@TempDir Path dir) throws Exception {
        Path keys = dir.resolve("keys.p12");
        // Uses the keytool of the running JDK to make a self-signed key pair; exit code 0 means
        // the store was written.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "cloud", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keys.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server presents this self-signed key, which the client's default trust does not
        // contain.
        tls.init(keyManagers.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0)) {
            // Serves one handshake only; its failure is expected, as the client refuses the
            // certificate, so it is ignored.
            new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (Exception ignored) {
                }
            }).start();
            CloudException refused = assertThrows(CloudException.class, () -> new Cloud("https://localhost:" + server.getLocalPort(), "admin", "admin"));
            // The cause shows the refusal came from TLS, not from an HTTP status.
            assertInstanceOf(SSLHandshakeException.class, refused.getCause());
        }
    }

    @Test
    void refusesAnIncompatibleServer() throws Exception {
        JsonObject data = StandInCloud.loadDefaultData();
        data.addProperty("minClientVersion", "22.0");
        try (StandInCloud newer = new StandInCloud(data, 0)) {
            assertThrows(IncompatibleVersionException.class, () -> new Cloud(newer.getUrl(), "admin", "admin"));
        }
    }

    @Test
    void readsTheCurrentUser() {
        CurrentUser me = cloud.currentUser();
        assertEquals("admin@example.com", me.get().getEmail());
        assertEquals(Arrays.asList("Default", "Mobile"), Arrays.stream(me.getProjects()).map(Project::getName).collect(Collectors.toList()));
        assertEquals("21.5.0", me.capabilities().getVersion());
        assertEquals("admin-access-key", me.getAccessKey());
        assertTrue(me.canUploadDeleteApplications());
    }

    @Test
    void asksTheServerWhetherAPlainUserMayUpload(@TempDir Path dir) throws Exception {
        try (Cloud tester = new Cloud(standIn.getUrl(), "tester", "tester");
             Cloud testerInMobile = new Cloud(standIn.getUrl(), new BasicCloudAuthenticationWithProject("tester", "tester", 2, "Mobile"), null)) {
            // The upload right depends on the project: the same tester may upload in Mobile but
            // not in the default project.
            assertFalse(tester.currentUser().canUploadDeleteApplications());
            assertTrue(testerInMobile.currentUser().canUploadDeleteApplications());
            File apk = Files.write(dir.resolve("game.apk"), new byte[] {1}).toFile();
            CloudException refused = assertThrows(CloudException.class,
                    () -> tester.applications().upload(tester.getProjectId(), new ApplicationUpload(apk)));
            // The client-side check is not enough; the server itself refuses with 403.
            assertEquals(403, refused.getStatusCode());
        }
    }

    @Test
    void managesApplications(@TempDir Path dir) throws Exception {
        Applications applications = cloud.applications();
        File apk = Files.write(dir.resolve("com.example.game.apk"), "game".getBytes(StandardCharsets.UTF_8)).toFile();
        // The default data holds one application, so two uploads of the same file make three, the
        // second with build version 2.
        applications.upload(cloud.getProjectId(), new ApplicationUpload(apk));
        applications.upload(cloud.getProjectId(), new ApplicationUpload(apk));

        List<Application> unpaged = applications.get(false);
        assertEquals(3, unpaged.size());
        Application game = unpaged.get(2);
        // The name comes from the file name without ".apk".
        assertEquals("com.example.game", game.getName());
        assertEquals(Device.OS.ANDROID, game.getOsType());
        assertEquals("2", game.getBuildVersion());
        // The paged and unpaged lists hold the same ids and names in the same order.
        assertEquals(ids(applications.get()), ids(unpaged));
        assertEquals("com.example.game", applications.get(String.valueOf(game.getId())).getApplicationName());
        // The group's current app is the later upload even though it was added first.
        ApplicationGroupBuilder versions = new ApplicationGroupBuilder();
        versions.add(game);
        versions.add(unpaged.get(1));
        assertSame(game, versions.getGroups().get(0).getCurrentApp());

        File copy = dir.resolve("copy.apk").toFile();
        applications.downloadApplication(game.getId(), copy);
        assertArrayEquals("game".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));

        applications.install(game.getId(), 1);
        applications.uninstall(game.getId(), 1);
        // Device 2 is the iPhone, so the Android app is refused with 400.
        CloudException otherOs = assertThrows(CloudException.class, () -> applications.install(game.getId(), 2));
        assertEquals(400, otherOs.getStatusCode());

        applications.delete(game);
        assertEquals(2, applications.get(false).size());
        assertEquals(404, assertThrows(CloudException.class, () -> applications.downloadApplication(game.getId(), copy)).getStatusCode());
    }

    private static List<String> ids(List<Application> applications) {
        // Joining id and name makes the comparison cover both.
        return applications.stream().map(a -> a.getId() + a.getName()).collect(Collectors.toList());
    }

    @Test
    void fetchesEveryPageOfApplications() throws Exception {
        JsonObject data = StandInCloud.loadDefaultData();
        // Adds ids 2 to 130, so with the one default application there are 130, more than one
        // page; get() must follow every page.
        for (int i = 2; i <= 130; i++) {
            JsonObject app = new JsonObject();
            app.addProperty("id", i);
            app.addProperty("name", "app" + i);
            app.addProperty("osType", "IOS");
            data.getAsJsonArray("applications").add(app);
        }
        try (StandInCloud many = new StandInCloud(data, 0); Cloud other = new Cloud(many.getUrl(), "admin", "admin")) {
            List<Application> all = other.applications().get();
            assertEquals(130, all.size());
            assertEquals("app130", all.get(129).getName());
        }
    }

    @Test
    void listsAndFiltersDevices() {
        Devices devices = cloud.devices();
        assertEquals(Arrays.asList("Pixel 6", "iPhone 12", "Galaxy S10", "Galaxy A52"), names(devices.get()));
        // Galaxy S10 is offline, so it is neither available nor connected.
        assertEquals(Arrays.asList("Pixel 6", "iPhone 12", "Galaxy A52"), names(devices.getAvailable()));
        assertEquals(Arrays.asList("Pixel 6", "iPhone 12", "Galaxy A52"), names(devices.getConnected()));
        assertEquals(Arrays.asList("Lab"), Arrays.asList(devices.get(true).get(0).getDeviceGroupNames()));
        assertEquals("iPhone 12", devices.getDevice(2).getName());
        assertEquals(404, assertThrows(CloudException.class, () -> devices.getDevice(99)).getStatusCode());
        assertEquals(Arrays.asList("Pixel 6", "iPhone 12"), names(devices.getGroup(1)));
    }

    @Test
    void reservesReleasesAndCleansDevices() throws Exception {
        Devices devices = cloud.devices();
        // Releasing a device that is not reserved returns false rather than throwing.
        assertFalse(devices.releaseDevice(1));
        DeviceConnection connection = devices.openForAutomation(devices.getDevice(1));
        // Closing the connection keeps the reservation; the device stays IN_USE until released.
        connection.close();
        assertEquals(Device.Status.IN_USE, devices.getDevice(1).getStatus());
        try (Cloud tester = new Cloud(standIn.getUrl(), "tester", "tester")) {
            // Pixel 6 is held by admin and Galaxy S10 is offline, so the tester sees only the
            // other two.
            assertEquals(Arrays.asList("iPhone 12", "Galaxy A52"), names(tester.devices().getAvailableForCurrentUser()));
            BackendException locked = assertThrows(BackendException.class, () -> tester.devices().openForAutomation(tester.devices().getDevice(1)));
            assertEquals(Devices.ERROR_CANNOT_LOCK, locked.getMessage());
        }
        assertEquals("admin", devices.getReservations(1, 1).get(0).getUser());
        assertTrue(devices.getReservations(2, 1).isEmpty());

        assertTrue(devices.releaseDevice(1));
        assertEquals(Device.Status.AVAILABLE, devices.getDevice(1).getStatus());

        devices.finishCleanup(4);
        assertEquals(Device.Status.AVAILABLE, devices.getDevice(4).getStatus());
        // A second cleanup of the same device does not throw.
        devices.finishCleanup(4);
    }

    @Test
    void refusesAnOpenPastTheLicense() throws Exception {
        JsonObject data = StandInCloud.loadDefaultData();
        // One license: the first open takes it, and closing that connection does not give it back.
        data.addProperty("maxReservations", 1);
        try (StandInCloud small = new StandInCloud(data, 0); Cloud other = new Cloud(small.getUrl(), "admin", "admin")) {
            other.devices().openForManual(other.devices().getDevice(1)).close();
            BackendException refused = assertThrows(BackendException.class, () -> other.devices().openForAutomation(other.devices().getDevice(2)));
            assertEquals("Cannot reserve device. No available license.", refused.getMessage());
        }
    }

    @Test
    void managesDeviceGroups() {
        DeviceGroups groups = cloud.deviceGroups();
        Device offline = cloud.devices().getDevice(3);
        DeviceGroup lab = groups.get(1);
        assertEquals(DeviceGroup.Type.NORMAL, lab.getType());
        assertEquals(Arrays.asList("Pixel 6", "iPhone 12"), names(lab.getDevices()));

        // Lab goes from 2 devices to 3 and back to 2.
        groups.assignDeviceToGroup(offline, lab);
        assertEquals(3, groups.get(1).getNumberOfDevices());
        groups.removeDeviceFromGroup(offline, lab);
        assertEquals(2, groups.get(1).getNumberOfDevices());

        groups.deleteDeviceGroup(groups.getAll().get(1));
        assertEquals(1, groups.getAll().size());
    }

    @Test
    void managesProjectsAndListsUsers() {
        Projects projects = cloud.projects();
        projects.setDeviceGroup(1, 1);
        Project first = projects.get().get(0);
        assertEquals("Lab", first.getDeviceGroupsForDisplay());
        assertEquals(2, first.getAmountOfUsers());
        projects.delete(projects.get().get(1));
        assertEquals(1, projects.get().size());

        assertEquals(Arrays.asList("admin", "tester"), cloud.users().get().stream().map(User::getUsername).collect(Collectors.toList()));
    }

    @Test
    void showsRunningRequestsAndScreens() throws Exception {
        // The closed connection keeps the reservation, so a running request remains for device 1.
        cloud.devices().openForAutomation(cloud.devices().getDevice(1)).close();
        cloud.devices().enableNetworkVirtualization(1);

        RunningRequest running = cloud.requests().running().get(0);
        assertEquals("Pixel 6", running.getDeviceName());
        assertEquals(Device.OS.ANDROID, running.getDeviceOs());
        assertTrue(running.isDeviceNvEnabled());

        TestRequests request = cloud.grid().getRunningTestRequests().get(0);
        assertEquals("emulator-5554", request.getDeviceUid());
        BufferedImage screen = ImageIO.read(new ByteArrayInputStream(cloud.grid().getSessionCurrentScreen(request)));
        assertEquals(2400, screen.getHeight());
        assertTrue(cloud.requests().deviceScreenshot("emulator-5554").contains("PNG"));
        // Changing the uid on the request object is enough to make the screen call miss with 404.
        request.setDeviceUid("no-such-device");
        assertEquals(404, assertThrows(CloudException.class, () -> cloud.grid().getSessionCurrentScreen(request)).getStatusCode());

        cloud.devices().disableNetworkVirtualization(1);
        assertFalse(cloud.requests().running().get(0).isDeviceNvEnabled());
        cloud.devices().releaseDevice(1);
        // Releasing the device ends its running request.
        assertTrue(cloud.requests().running().isEmpty());
    }

    @Test
    void readsReports() {
        Reporter reporter = cloud.reporter(null);
        assertEquals("Mobile", reporter.getProjects().get(1).getName());
        List<ReporterTest> tests = reporter.getTests(1);
        assertEquals(Arrays.asList("Login:Passed", "Checkout:Failed"), tests.stream().map(t -> t.getName() + ":" + t.getStatus()).collect(Collectors.toList()));
        assertTrue(reporter.getTest("Default", 2).contains("Checkout"));
        // A second reporter from the same client sees the same projects.
        assertEquals("Mobile", cloud.reporter(null).getProjects().get(1).getName());
        cloud.close();
        // A reporter taken from a closed client refuses further calls.
        assertThrows(IllegalStateException.class, reporter::getProjects);

        try (Cloud other = new Cloud(standIn.getUrl(), "admin", "admin")) {
            // Giving the reporter URL explicitly reaches the same reports; project 2 has one test.
            assertEquals(1, other.reporter(standIn.getUrl() + "/reporter").getTests(2).size());
        }
    }

    @Test
    void pingsWhenIdleAndStopsOnClose() throws Exception {
        // With the fourth argument set to 1 the idle client pings on its own, so the last
        // interaction time moves without any calls.
        Cloud pinging = new Cloud(standIn.getUrl(), new BasicCloudAuthentication("admin", "admin"), null, 1, null);
        long connected = pinging.getRestClient().getLastInteractionTime();
        Thread.sleep(2500);
        assertTrue(pinging.getRestClient().getLastInteractionTime() > connected);
        pinging.close();
        long closed = pinging.getRestClient().getLastInteractionTime();
        // After close no further pings happen.
        Thread.sleep(1500);
        assertEquals(closed, pinging.getRestClient().getLastInteractionTime());
    }
}
