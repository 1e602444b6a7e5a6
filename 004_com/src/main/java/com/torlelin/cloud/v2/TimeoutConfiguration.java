package com.torlelin.cloud.v2;

/**
 * Timeouts in seconds; callers change the fields in place.
 */
public class TimeoutConfiguration {
    /**
     * Users.get reads shortOperation on each call, so a change applies to later calls.
     */
    public int shortOperation = 10;
    public int canTakeSomeTime = 30;
    public int longOperation = 60;
}
