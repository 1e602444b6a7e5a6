package com.torlelin.cloud.v2.screen;

/**
 * Callback for a closed client connection, reporting its status code and reason.
 */
public interface CloseListener2 {
    /**
     * Status code that marks the close as caused by the end of the reservation.
     */
    int RESERVATION_ENDED = 4001;

    /**
     * Called, if one of the client connections is closed.
     */
    void connectionClosed(int statusCode, String reason);
}
