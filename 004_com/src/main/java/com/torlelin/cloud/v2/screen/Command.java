package com.torlelin.cloud.v2.screen;

/**
 * Message sent on the command socket; fields left null are not written.
 */
public class Command {
    private String action;
    /**
     * Every field is boxed so an unset one stays null and is left out; the setters take
     * primitives, so a set field cannot return to null.
     */
    private Integer messageId;
    /**
     * Written by its runtime type, for example an AppDefinition.
     */
    private Object body;
    private Integer x;
    private Integer y;
    private Integer absoluteX;
    private Integer absoluteY;
    private Boolean ctrlKey;
    private Boolean altKey;
    private Boolean shiftKey;
    private Integer wheelDeltaX;
    private Integer wheelDeltaY;

    public void setAction(String action) {
        this.action = action;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setAbsoluteX(int absoluteX) {
        this.absoluteX = absoluteX;
    }

    public void setAbsoluteY(int absoluteY) {
        this.absoluteY = absoluteY;
    }

    public void setCtrlKey(boolean ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public void setAltKey(boolean altKey) {
        this.altKey = altKey;
    }

    public void setShiftKey(boolean shiftKey) {
        this.shiftKey = shiftKey;
    }

    public void setWheelDeltaX(int wheelDeltaX) {
        this.wheelDeltaX = wheelDeltaX;
    }

    public void setWheelDeltaY(int wheelDeltaY) {
        this.wheelDeltaY = wheelDeltaY;
    }
}
