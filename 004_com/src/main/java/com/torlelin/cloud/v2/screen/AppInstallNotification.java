/*
 * Progress message for app install, launch or URL launch; a message whose msgType is exactly "end"
 * marks the last one in its sequence.
 */
package com.torlelin.cloud.v2.screen;

public class AppInstallNotification extends AbstractMessage {
    private String msgType;
    private String result;

    public String getMsgType() {
        return msgType;
    }

    public String getResult() {
        return result;
    }

    /**
     * A null msgType yields false, so such a message never ends the wait in DeviceConnection's
     * install listener.
     */
    public boolean isLast() {
        return "end".equals(msgType);
    }

    @Override
    public String toString() {
        return "Message [msgType=" + msgType + ", result=" + result + "]";
    }
}
