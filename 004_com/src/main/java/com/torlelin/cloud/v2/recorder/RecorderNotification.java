/*
 * Carries one recorder event for a session. It holds a message type string plus optional recorded
 * commands, event ids, an error code and text, and an identified element. The constants give the
 * known type names.
 */
package com.torlelin.cloud.v2.recorder;

import java.util.Arrays;
import java.util.List;

public class RecorderNotification {
    static final String RECORDER_EVENT_TYPE_NEW_RECORDED_COMMAND = "NewRecordedCommand";
    static final String RECORDER_EVENT_TYPE_RECORDED_COMMAND_UPDATE = "RecordedCommandUpdate";
    static final String RECORDER_EVENT_TYPE_EVENTS_PROCESSING_DONE = "EventsProcessingDone";
    static final String RECORDER_EVENT_TYPE_EVENTS_PROCESSING_FAILED = "EventsProcessingFailed";
    static final String RECORDER_EVENT_TYPE_ELEMENT_IDENTIFIED = "ElementIdentified";

    String sessionID;
    String messageType;
    List<Long> eventIdentifiers;
    List<RecordedCommand> recordedCommands;
    /**
     * Defaults to 0 when never set.
     */
    int errorCode;
    String errorDescription;
    RecordedCommand.RecordedElement element;

    /**
     * Package-private, so only code in the recorder package can build one directly.
     */
    RecorderNotification(String sessionID, String type) {
        this.sessionID = sessionID;
        this.messageType = type;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getMessageType() {
        return messageType;
    }

    public List<Long> getEventIdentifiers() {
        return eventIdentifiers;
    }

    public List<RecordedCommand> getRecordedCommands() {
        return recordedCommands;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public RecordedCommand.RecordedElement getElement() {
        return element;
    }

    public void setEventIdentifiers(List<Long> eventIdentifiers) {
        this.eventIdentifiers = eventIdentifiers;
    }

    /**
     * Stores a fixed-size view of the array, so the returned list rejects add and remove.
     */
    public void setRecordedCommands(RecordedCommand... recordedCommands) {
        this.recordedCommands = Arrays.asList(recordedCommands);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setElement(RecordedCommand.RecordedElement element) {
        this.element = element;
    }
}
