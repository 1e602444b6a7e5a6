/*
 * Ties test recording on a device to a TestDevelopmentFile. init claims a single recording flag
 * and asks the device to start. It subscribes to recorder messages only after the device confirms,
 * and each message then updates the file. stop clears the flag, unsubscribes and tells the device
 * to stop, and finalizes the file on every call.
 */
package com.torlelin.cloud.v2.recorder;

import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.MessageListener;
import com.torlelin.cloud.v2.screen.MessageType;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecorderSession implements MessageListener<RecorderNotificationWrapper> {
    private static final String START_RECORDER_ACTION = "startTestRecording";
    private static final String STOP_RECORDER_ACTION = "stopTestRecording";
    private TestDevelopmentFile testDevelopmentFile;
    private DeviceConnection deviceConnection;
    /**
     * Shared between the calling thread and message delivery. getAndSet makes start and stop each
     * take effect only once.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);


    public RecorderSession(DeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    /**
     * Returns false if recording is already active. On any failure the flag is reset so a later
     * call can retry. The active recording keeps its file when the call returns false.
     */
    public boolean init(TestDevelopmentFile testDevelopmentFile) throws Exception {
        try {
            if (recording.getAndSet(true)) {
                return false;
            }
            this.testDevelopmentFile = testDevelopmentFile;
            RecorderSessionMessage response = deviceConnection.sendRecorderCommand(START_RECORDER_ACTION);
            if (response == null || !response.isRecording()) {
                throw new RuntimeException("Error starting device recording");
            }
            deviceConnection.addMessageListener(MessageType.RECORDER, this);
            return true;
        } catch (Exception e) {
            recording.set(false);
            throw e;
        }
    }

    public void stop() throws Exception {
        // Only the call that flips the flag sends the stop command, and the listener is removed
        // before the device is told to stop. finalizeTest runs on every call, even when nothing
        // was recording.
        if (recording.getAndSet(false)) {
            deviceConnection.removeMessageListener(MessageType.RECORDER, this);
            deviceConnection.sendRecorderCommand(STOP_RECORDER_ACTION);
        }
        testDevelopmentFile.finalizeTest();
    }

    public boolean isRecording() {
        return recording.get();
    }

    public void launchCommand(String app, String type) {
        if (isRecording()) {
            testDevelopmentFile.getTestCapabilities().get("");
        }
    }

    @Override
    public void onMessage(RecorderNotificationWrapper m) {
        // Messages that race with stop, or that arrive before a file is set, are dropped.
        if (!recording.get() || testDevelopmentFile == null) {
            return;
        }
        testDevelopmentFile.updateFile(m.notification);
    }
}
