/*
 * Holds custom WebSocket close codes, all in the 4000–4999 range that RFC 6455 leaves for
 * application use, plus a ready-made Jetty CloseStatus.
 */
package com.torlelin.cloud.v2.screen;

import org.eclipse.jetty.websocket.api.CloseStatus;

public final class CloseReason {
    public static final int INVALID_TOKEN = 4000;
    public static final int RESERVATION_ENDED = 4001;
    public static final int SESSION_CONFLICT = 4002;
    public static final int DEVICE_IS_NOT_AVAILABLE = 4003;
    public static final int RESTART_REQUIRED = 4004;
    /**
     * Reuses code 4004, so a peer sees the same code as RESTART_REQUIRED, with the text Connection
     * Lost.
     */
    public static final CloseStatus CONNECTION_LOST = new CloseStatus(RESTART_REQUIRED, "Connection Lost");
    public static final int SESSION_INACTIVITY = 4005;
    public static final int SESSION_INACTIVITY_DEVICE_RELEASED = 4006;

}
