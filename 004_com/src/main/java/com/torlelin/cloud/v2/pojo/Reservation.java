package com.torlelin.cloud.v2.pojo;

/**
 * A device reservation; start and end are in milliseconds.
 */
public class Reservation {
    /**
     * Long, because millisecond times exceed the int range.
     */
    private long start;
    private long end;
    private String user;

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getUser() {
        return user;
    }
}
