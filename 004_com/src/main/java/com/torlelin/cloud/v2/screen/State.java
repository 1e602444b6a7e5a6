package com.torlelin.cloud.v2.screen;

/**
 * Stages of a connection, declared in the order a connection moves through them.
 */
public enum State {
    /**
     * Uninitialized state of the connection
     */
    NEW ,
    /**
     * During connect
     */
    CONNECTING, 
    /**
     * Connected to the remote end
     */
    CONNECTED, 
    /**
     * Connection closed
     */
    CLOSED, 
    ;
}
