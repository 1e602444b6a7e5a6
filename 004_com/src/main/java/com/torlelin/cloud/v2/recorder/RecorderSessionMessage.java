/*
 * Device reply to a start or stop request: the session id, whether recording is active, and a text
 * message. RecorderSession checks isRecording after starting.
 */
package com.torlelin.cloud.v2.recorder;

import com.torlelin.cloud.v2.screen.AbstractMessage;

public class RecorderSessionMessage extends AbstractMessage {
    public static final String TYPE = "recorderSession";
    private String sessionID;
    private boolean recording;
    private String message;

    public String getSessionID() {
        return sessionID;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getMessage() {
        return message;
    }
}
