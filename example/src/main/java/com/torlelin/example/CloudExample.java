package com.torlelin.example;

import com.torlelin.cloud.v2.Cloud;
import com.torlelin.cloud.v2.dump.DumpFile;
import com.torlelin.cloud.v2.dump.DumpMetadata;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceInfo;
import com.torlelin.cloud.v2.screen.DumpMode;
import com.torlelin.cloud.v2.screen.DumpResponse;
import com.torlelin.cloud.v2.screen.ScreenResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Uses the library as a caller would: lists the devices, opens one for automation, saves a dump
 * of its screen, records a click and a few keys and prints them as Java code.
 * <p>
 * Arguments: cloud URL, user, password.
 */
public class CloudExample {

    public static void main(String[] args) throws Exception {
        String url = args[0];
        // Try-with-resources closes the cloud even when a step below throws.
        try (Cloud cloud = new Cloud(url, args[1], args[2])) {
            List<Device> devices = cloud.devices().get();
            System.out.println("Devices:");
            devices.forEach(d -> System.out.println("  " + d.getId() + " " + d.getName() + " (" + d.getOs() + " " + d.getOsVersion() + ") " + d.getStatus()));
            Device device = devices.stream().filter(d -> d.getStatus() == Device.Status.AVAILABLE).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No available device"));

            System.out.println("Opening " + device.getName());
            DeviceConnection connection = cloud.devices().openForAutomation(device);
            // Offer never blocks the frame callback; when 100 frames are waiting, newer frames are
            // dropped.
            BlockingQueue<BufferedImage> frames = new ArrayBlockingQueue<>(100);
            connection.connect((ScreenResponse response, byte[] content, int offset, int length) -> {
                try {
                    frames.offer(ImageIO.read(new ByteArrayInputStream(content, offset, length)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, 10_000);
            // Waits at most 10 seconds for the first frame.
            BufferedImage frame = frames.poll(10, TimeUnit.SECONDS);
            DeviceInfo info = connection.waitForDeviceInfo();

            DumpResponse dump = connection.dump(10_000, DumpMode.BOTH);
            DumpMetadata metadata = new DumpMetadata(info.getOs(), info.getModel(), info.getUid(), info.getAgentVersion(), System.currentTimeMillis());
            // Spaces in the device name become underscores in the file name.
            File dumpFile = new File(device.getName().replace(' ', '_') + ".dump");
            new DumpFile<>(metadata, DumpFile.Format.IMAGE_IO, frame, dump).writeTo(dumpFile);
            System.out.println("Saved dump file " + dumpFile.getAbsolutePath() + " (" + dumpFile.length() + " bytes)");

            TestDevelopmentFile recording = connection.startRecording(null);
            // Takes the first leaf that has an area and clicks its center, e.g. x 100 and width 50
            // give x 125.
            DumpNode target = dump.getDefaultDump().stream().filter(n -> !n.hasChildren() && n.hasArea()).findFirst().orElseThrow();
            int x = target.getX() + target.getWidth() / 2;
            int y = target.getY() + target.getHeight() / 2;
            // The frame's size is passed as the view size, so x and y are in frame pixels.
            connection.sendMouseEvent(DeviceConnection.MOUSE_DOWN, x, y, frame.getWidth(), frame.getHeight());
            connection.sendMouseEvent(DeviceConnection.MOUSE_UP, x, y, frame.getWidth(), frame.getHeight());
            String keys = "shop";
            for (char c : keys.toCharArray()) {
                connection.sendKeyPress(c);
            }
            // the device reports the recorded commands on its own; wait until the keys are in
            for (int i = 0; i < 50 && !recorded(recording, keys); i++) {
                Thread.sleep(100);
            }
            connection.stopRecording();
            System.out.println("Recorded code:");
            System.out.println(TranslationManager.translateFile(recording, true, CodeContext.getDefault(), url, cloud.currentUser().getAccessKey()));

            connection.close();
            cloud.devices().releaseDevice(device.getId());
            System.out.println("Released " + device.getName());
        }
    }

    /**
     * True only when one argument of the last command holds the whole text, so a partly typed
     * string keeps the loop waiting.
     */
    private static boolean recorded(TestDevelopmentFile recording, String keys) {
        List<RecordedCommand> commands = recording.getCommandsList();
        return !commands.isEmpty() && commands.get(commands.size() - 1).getArguments().stream().anyMatch(a -> keys.equals(a.getValue()));
    }
}
