package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.ScreenResponse;
import com.torlelin.standin.StandInCloud;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: a stand-in cloud, a client logged in as admin, and the frames of the devices it
 * connects.
 */
public class LiveDevice implements AutoCloseable {
    public final StandInCloud standIn;
    public final Cloud cloud;
    /**
     * Frames and images are added from the screen callback; blocking queues let tests wait for
     * them with poll.
     */
    public final BlockingQueue<ScreenResponse> frames = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> images = new LinkedBlockingQueue<>();

    public LiveDevice() throws Exception {
        this(StandInCloud.loadDefaultData());
    }

    public LiveDevice(JsonObject data) throws Exception {
        standIn = new StandInCloud(data, 0);
        cloud = new Cloud(standIn.getUrl(), "admin", "admin");
    }

    public DeviceConnection open(int deviceId) throws Exception {
        DeviceConnection connection = cloud.devices().openForAutomation(cloud.devices().getDevice(deviceId));
        connection.connect((response, content, offset, length) -> {
            frames.add(response);
            // Only length bytes from offset belong to the frame, so just that range is copied.
            images.add(Arrays.copyOfRange(content, offset, offset + length));
        }, 10_000);
        return connection;
    }

    @Override
    public void close() throws Exception {
        cloud.close();
        standIn.close();
    }
}
