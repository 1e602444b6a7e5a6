package com.torlelin.cloud.v2.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.BackendException;
import com.torlelin.cloud.v2.LiveDevice;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A live connection to a device of the stand-in cloud, over its four websockets.
 */
class DeviceConnectionTest {
    private LiveDevice live;

    @BeforeEach
    void start() throws Exception {
        live = new LiveDevice();
    }

    @AfterEach
    void stop() throws Exception {
        live.close();
    }

    @Test
    void connectsAndReceivesFramesAndDeviceInfo() throws Exception {
        DeviceConnection connection = live.open(1);
        assertEquals(State.CONNECTED, connection.getState());
        // Frames come at full device size even though the events below use a 540x1200 view.
        ScreenResponse frame = live.frames.poll(10, TimeUnit.SECONDS);
        assertEquals(1080, frame.getConfig().getWidth());
        assertEquals(2400, frame.getConfig().getHeight());

        DeviceInfo info = connection.waitForDeviceInfo();
        assertEquals("emulator-5554", info.getUid());
        assertEquals(Device.OS.ANDROID, info.getOs());

        // Input makes the device send a new frame.
        connection.sendMouseEvent(DeviceConnection.MOUSE_MOVE, 10, 10, 540, 1200);
        assertNotNull(live.frames.poll(10, TimeUnit.SECONDS));
        connection.sendShortcut(Shortcut.HOME);
        assertNotNull(live.frames.poll(10, TimeUnit.SECONDS));

        connection.close();
        assertEquals(State.CLOSED, connection.getState());
    }

    @Test
    void takesTheDumpsTheDeviceSupports() throws Exception {
        DeviceConnection android = live.open(1);
        DumpNode root = android.dump(5_000).getDefaultDump();
        assertEquals("android.widget.FrameLayout", root.getString("class"));
        assertEquals("username", root.getChildren().get(0).getChildren().get(1).getId());
        // In BOTH mode the second dump is of the NONINSTRUMENTED type.
        DumpResponse both = android.dump(5_000, DumpMode.BOTH);
        assertEquals(DumpNode.Type.NONINSTRUMENTED, DumpSource.typeOf(both.getNonInstrumentedDump()));

        // the iPhone's agent has no second dump, so BOTH falls back to the default one
        DumpResponse iosDump = live.open(2).dump(5_000, DumpMode.BOTH);
        // Only the plain DumpResponse comes back, not a subtype.
        assertSame(DumpResponse.class, iosDump.getClass());
        assertEquals("XCUIElementTypeApplication", iosDump.getDefaultDump().getString("class"));

        live.cloud.devices().releaseDevice(2);
        live.cloud.devices().finishCleanup(4);
        // After these two calls device 4 has no dump, and the failure message says "No dump".
        BackendException noDump = assertThrows(BackendException.class, () -> live.open(4).dump(5_000));
        assertTrue(noDump.getMessage().contains("No dump"));
    }

    @Test
    void uploadsInstallsAndLaunchesApplications(@TempDir Path dir) throws Exception {
        DeviceConnection connection = live.open(1);
        byte[] content = new byte[250_000];
        // Seed 1 makes the 250,000 bytes the same on every run.
        new Random(1).nextBytes(content);
        connection.uploadApplication(Files.write(dir.resolve("com.example.chat.apk"), content).toFile());
        Application chat = null;
        // The upload is processed asynchronously. Poll up to 50 × 100 ms = 5 s for it to appear.
        for (int i = 0; i < 50 && chat == null; i++) {
            Thread.sleep(100);
            chat = find(live.cloud.applications().get(false), "com.example.chat");
        }
        File copy = dir.resolve("copy.apk").toFile();
        live.cloud.applications().downloadApplication(chat.getId(), copy);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        // Launching fails until the app has been installed.
        assertFalse(connection.launch(chat, true));
        assertTrue(connection.install(chat, true));
        assertTrue(connection.launch(chat, true));

        live.cloud.applications().upload(live.cloud.getProjectId(), new ApplicationUpload(Files.write(dir.resolve("Maps.ipa"), content).toFile()));
        // Installing the .ipa on the Android device returns false.
        assertFalse(connection.install(find(live.cloud.applications().get(false), "Maps"), false));
        connection.launchUrl("https://example.com");
    }

    private static Application find(List<Application> applications, String name) {
        return applications.stream().filter(a -> name.equals(a.getName())).findFirst().orElse(null);
    }

    @Test
    void extendsTheReservation() throws Exception {
        DeviceConnection connection = live.open(1);
        long end = connection.waitForDeviceInfo().getReservationEnd();
        ReservationEndChanged changed = connection.extendReservation();
        // One extension adds 30 minutes, or 1,800,000 ms. The cloud's reservation must show the
        // same end.
        assertEquals(end + 30 * 60_000, changed.getReservationEnd());
        assertEquals(changed.getReservationEnd(), live.cloud.devices().getReservations(1, 1).get(0).getEnd());
    }

    @Test
    void registersConnectionsUntilTheServerClosesThem() throws Exception {
        DeviceConnection connection = live.open(1);
        Device device = live.cloud.devices().getDevice(1);
        BlockingQueue<DeviceKey> removed = new LinkedBlockingQueue<>();
        DeviceConnectionListener listener = new DeviceConnectionListener() {
            @Override
            public void deviceConnectionAdded(DeviceKey deviceKey) {
            }

            @Override
            public void deviceConnectionRemoved(DeviceKey deviceKey) {
                removed.add(deviceKey);
            }
        };
        // The manager is a shared singleton, so the listener is always removed in the finally
        // block.
        DeviceConnectionManager manager = DeviceConnectionManager.getInstance();
        manager.addListener(listener);
        try {
            manager.addConnection(connection);
            assertSame(connection, manager.getConnection(device));
            assertEquals(1, manager.getConnections().count());

            // Releasing the device on the server closes the connection. The manager then reports
            // it removed and drops it.
            live.cloud.devices().releaseDevice(1);
            assertEquals(new DeviceKey(device), removed.poll(10, TimeUnit.SECONDS));
            assertEquals(State.CLOSED, connection.getState());
            assertFalse(manager.contains(device));
        } finally {
            manager.removeListener(listener);
        }
    }

    @Test
    void opensAndClosesAWebSession() throws Exception {
        DeviceConnection web = live.cloud.devices().openWeb("chrome", "Linux", "120", null, null, null);
        web.connect(new NullScreenReader(), 10_000);
        assertEquals("chrome", web.waitForDeviceInfo().getName());
        // A web session has no device key.
        assertNull(web.getDeviceKey());
        web.close();
        assertEquals(State.CLOSED, web.getState());
    }
}
